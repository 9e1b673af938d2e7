/*
 * Maps lane ids and detector ids to a shared LaneDetectorLayout and records the order lanes were
 * added. addLane fills all three tables, and lookups index the arrays directly by id, so lane ids
 * must be 0 to 15 and detector ids 0 to 31.
 */
package com.wellalin.trafficsensors;

/**
 * Holds details about a specific station layout.
 */
public class StationLayout {

    /**
     * Maximum number of lanes supported.
     */
    private int MAX_LANES = 16;

    /**
     * Both detectors of a lane point to the same layout object.
     */
    private LaneDetectorLayout byDetectors[];
    private LaneDetectorLayout byLanes[];
    /**
     * Only the first lanesAdded entries are meaningful; the rest stay zero.
     */
    private int laneIdsInUse[];
    private int lanesAdded;

    public StationLayout()
    {
        byDetectors = new LaneDetectorLayout[MAX_LANES * 2];
        byLanes = new LaneDetectorLayout[MAX_LANES];
        laneIdsInUse = new int[MAX_LANES];
        lanesAdded = 0;
    }

    public LaneDetectorLayout addLane(int laneId, int leadingDetId, int trailingDetId, double separationMeters)
    {
        // A repeated lane id returns the existing layout and ignores the new detector ids and
        // separation.
        if (byLanes[laneId] != null)
        {
            return byLanes[laneId];
        }

        LaneDetectorLayout laneLayout = new LaneDetectorLayout();

        laneLayout.laneId = laneId;
        laneLayout.leadingDetectorId = leadingDetId;
        laneLayout.trailingDetectorId = trailingDetId;
        laneLayout.separationMeters = separationMeters;

        // A detector id already used by another lane is overwritten here, and the earlier lane
        // loses that mapping.
        byDetectors[leadingDetId] = laneLayout;
        byDetectors[trailingDetId] = laneLayout;
        byLanes[laneId] = laneLayout;

        laneIdsInUse[lanesAdded] = laneId;
        lanesAdded++;

        return laneLayout;
    }

    public LaneDetectorLayout getLayoutFromDetector(int detectorId)
    {
        return byDetectors[detectorId];
    }

    public LaneDetectorLayout getLayoutFromLane(int laneId)
    {
        return byLanes[laneId];
    }

    public void clear()
    {
        byLanes = new LaneDetectorLayout[MAX_LANES];
        byDetectors = new LaneDetectorLayout[MAX_LANES * 2];
        laneIdsInUse = new int[MAX_LANES];
        lanesAdded = 0;
    }

    public int getMaxLanes()
    {
        return MAX_LANES;
    }

    /**
     * Returns the internal array, so callers see later additions and must stop at
     * getNumberOfLanes().
     */
    public int[] getLaneIdsInUse()
    {
        return laneIdsInUse;
    }

    public int getNumberOfLanes()
    {
        return lanesAdded;
    }

    public class LaneDetectorLayout {
        public int laneId = 0;
        public int leadingDetectorId = 0;
        public int trailingDetectorId = 1;
        public double separationMeters = 1.0;
        public final LinearWeightCalibration leadingCalibration = new LinearWeightCalibration();
        public final LinearWeightCalibration trailingCalibration = new LinearWeightCalibration();
    }

}
