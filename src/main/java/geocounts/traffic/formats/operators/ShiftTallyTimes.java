/*
 * Adds a fixed offset of hours to every tally's start, leaving vehicles, events and the header's
 * times as they are.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleTallyRec;

/** Moves the start time of every tally by a number of whole hours, e.g. from UTC into local time; nothing else changes. */
public class ShiftTallyTimes {
	private final int hours;

	/** hours may be negative */
	public ShiftTallyTimes(int hours) {
		this.hours = hours;
	}

	public void operate(RawTrafficData data) {
		for (VehicleTallyRec tally : data.tallies()) {
			// e.g. hours = -2 moves a 10:00 start to 08:00.
			tally.time += hours * RawFmtUtils.MSEC_IN_HOUR;
		}
	}
}
