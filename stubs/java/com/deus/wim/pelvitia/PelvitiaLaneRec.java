/*
 * Stand-in for the com.deus.wim.pelvitia decoder, which no registry serves: one lane of a Pelvitia
 * (snaps) record, or the summary of a lane over a period (layout in PelvitiaRecParser).
 */
package com.deus.wim.pelvitia;

public class PelvitiaLaneRec {
	public final String LaneID;
	public final int Total_Vehs;
	/** Vehicles per length class; the last bin is the error bin (length unknown). */
	public final int[] Length_Bins;
	public final double Speed_Avg;
	public final double Speed_Median;
	public final double OccupancyPct;

	PelvitiaLaneRec(String laneID, int total, int[] lengthBins, double speedAvg, double speedMedian, double occupancyPct) {
		LaneID = laneID;
		Total_Vehs = total;
		Length_Bins = lengthBins;
		Speed_Avg = speedAvg;
		Speed_Median = speedMedian;
		OccupancyPct = occupancyPct;
	}

	public int getErrorBin() {
		return Length_Bins[Length_Bins.length - 1];
	}
}
