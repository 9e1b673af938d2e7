/*
 * Groups detections from one detector into clusters by the spacing they would have at an assumed
 * 65 mph. A new cluster starts whenever the gap to the cluster's last detection reaches 12 m.
 * close() turns only clusters of exactly five detections into vehicle records, emits those with
 * wheelbase over 7 m to the listener, and prints their time and size.
 */
package com.wellalin.trafficsensors;

import geocounts.traffic.formats.AxleRec;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.VehicleRec;

import java.util.ArrayList;
import java.util.List;

public class VehicleClusterDetectorAlgorithm extends VehicleDetectorAlgorithm {

    private List<AxleCluster> clusters = new ArrayList<>();

    private AxleCluster currentCluster = null;

    public double CUTOFF_DIST_M = 12;

    public int DETECTOR_ID = 0;

    @Override
    public AxleDetection pushDetection(long time, int detectorId, int weightSignalPeak) {

        AxleDetection result = new AxleDetection(detectorId, 0);
        result.loggerTime = time;

        // Detections from other detectors return null and are never clustered.
        if (detectorId != DETECTOR_ID) return null;

        if (currentCluster == null) {
            currentCluster = new AxleCluster(result);
            clusters.add(currentCluster);
            return result;
        }

        // Distance is measured from the last detection in the cluster, so a chain of short gaps
        // can grow one cluster without limit.
        double distM = currentCluster.getDistanceM(result, VehiclePatternFinderAlgorithm.SIXTY_FIVE_MPH);

        // Example: a 10 m gap joins the current cluster; a 12 m or longer gap starts a new one.
        if (distM < CUTOFF_DIST_M) {
            currentCluster.detections.add(result);
        } else {
            currentCluster = new AxleCluster(result);
            clusters.add(currentCluster);
        }

        return result;
    }

    @Override
    public void start() throws Exception {

    }

    @Override
    public void close() {

        for (AxleCluster sc : clusters) {
            // Only five-detection clusters become vehicles; any other size is dropped.
            if (sc.size() == 5) {
                VehicleRec veh = sc.createVehicleRec(VehiclePatternFinderAlgorithm.SIXTY_FIVE_MPH);
                if (veh.wheelbaseMeters > 7) {
                    super.accept(veh);
                    System.out.println(RawFmtUtils.ISO8601_MSECS_format(sc.getTime()) + " " + sc.size());
                }
            }
        }
    }

    class AxleCluster {

        public final List<AxleDetection> detections = new ArrayList<>();

        public AxleCluster(AxleDetection det) {
            detections.add(det);
        }

        public double getDistanceM(AxleDetection next, double speedMPS) {

            // Converts the time gap to the previous detection into metres at the given speed.
            return next.getInterDetectionDistanceM(
                    detections.get(detections.size() - 1), speedMPS);
        }

        public int size() {
            return detections.size();
        }

        public long getTime() {
            return detections.get(0).loggerTime;
        }


        public VehicleRec createVehicleRec(double speedMPS) {

            VehicleRec result = VehicleRec.createNoTZ(0, getTime());

            for (int ax = 0; ax < detections.size(); ax++) {
                AxleRec axl = result.addAxle();
                // The first axle keeps its default spacing; each later one gets its gap to the
                // previous axle.
                if (ax > 0) {
                    axl.aspaceMeters = detections.get(ax).getInterDetectionDistanceM(
                            detections.get(ax - 1), speedMPS);
                    // Wheelbase is the sum of all gaps, so five axles contribute four spacings.
                    result.wheelbaseMeters += axl.aspaceMeters;
                }
            }

            return result;
        }
    }
}
