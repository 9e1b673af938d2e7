/*
 * Stand-in for the com.deus.wim.pelvitia decoder, which no registry serves: the records of one
 * aggregation period of a Pelvitia (snaps) sensor and their per-lane summary.
 */
package com.deus.wim.pelvitia;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PelvitiaRecList {
	public final List<PelvitiaRec> recs = new ArrayList<PelvitiaRec>();
	/** Start of the period (ms, UTC). */
	public long startPeriod;

	public int size() {
		return recs.size();
	}

	public PelvitiaRec get(int index) {
		return recs.get(index);
	}

	public long getTime() {
		return startPeriod;
	}

	/** The lanes of all records, in the order they first appear. */
	public Set<String> getLaneIDs() {
		Set<String> ids = new LinkedHashSet<String>();
		for (PelvitiaRec rec : recs)
			ids.addAll(rec.lanesByID.keySet());
		return ids;
	}

	/**
	 * The lane over the period: totals and bins summed, speeds averaged weighted by each record's
	 * vehicles, occupancy averaged over the records that hold the lane.
	 */
	public PelvitiaLaneRec getSummary(String laneID) {
		int total = 0, n = 0;
		int[] bins = new int[0];
		double speedSum = 0, medianSum = 0, occupancySum = 0;
		for (PelvitiaRec rec : recs) {
			PelvitiaLaneRec lane = rec.lanesByID.get(laneID);
			if (lane == null)
				continue;
			n++;
			total += lane.Total_Vehs;
			speedSum += lane.Speed_Avg * lane.Total_Vehs;
			medianSum += lane.Speed_Median * lane.Total_Vehs;
			occupancySum += lane.OccupancyPct;
			if (bins.length < lane.Length_Bins.length)
				bins = java.util.Arrays.copyOf(bins, lane.Length_Bins.length);
			for (int i = 0; i < lane.Length_Bins.length; i++)
				bins[i] += lane.Length_Bins[i];
		}
		return new PelvitiaLaneRec(laneID, total, bins, total > 0 ? speedSum / total : 0, total > 0 ? medianSum / total : 0, n > 0 ? occupancySum / n : 0);
	}
}
