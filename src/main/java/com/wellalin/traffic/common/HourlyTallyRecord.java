/*
 * Holds one hour of WimnetTally values as a list of sub-periods, each a list of per-lane tallies,
 * and lets callers walk a sub-period's tallies by index. The lists are kept as given, not copied.
 */
package com.wellalin.traffic.common;

import java.util.Iterator;
import java.util.List;

/**
 * The tallies of one hour, split into equal sub-periods, each holding one tally per lane.
 */
public class HourlyTallyRecord {

	private final long time;
	private final int subPeriodMins;
	private final List<List<WimnetTally>> periods;

	/**
	 * @param time start of the hour (ms)
	 * @param subPeriodMins length of a sub-period in minutes, e.g. 15 for four sub-periods
	 * @param periods the lane tallies of each sub-period, in time order
	 */
	public HourlyTallyRecord(long time, int subPeriodMins, List<List<WimnetTally>> periods) {
		this.time = time;
		this.subPeriodMins = subPeriodMins;
		this.periods = periods;
	}

	public long getTime() {
		return time;
	}

	public int getSubPeriodMins() {
		return subPeriodMins;
	}

	public int numberOfSubPeriods() {
		return periods.size();
	}

	/** The lane tallies of the sub-period (from 0). */
	public Iterator<WimnetTally> getPeriodTallies(int period) {
		// period runs from 0 to numberOfSubPeriods()-1; outside that range, List.get throws
		// IndexOutOfBoundsException.
		return periods.get(period).iterator();
	}
}
