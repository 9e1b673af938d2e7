/*
 * Maps a tally period length to its minutes, and places a time in its period either by minute of
 * the hour or by truncating a UTC instant.
 */
package geocounts.traffic.formats;

import com.wellalin.traffic.common.TimeUtils;

import java.util.GregorianCalendar;

/** Length of the tally periods of a file (header T.TD); off means the file has no tallies. */
public enum TallyDurationEnum {
	off(0), m15(15), m30(30), m60(60);

	public final int minutes;

	private TallyDurationEnum(int minutes) {
		this.minutes = minutes;
	}

	/** The duration of that many minutes; any other length throws IllegalArgumentException. */
	public static TallyDurationEnum fromMinutes(int minutes) {
		for (TallyDurationEnum td : values()) {
			// A linear search over the constants; 0 gives off.
			if (td.minutes == minutes) return td;
		}
		throw new IllegalArgumentException("No tally duration of " + minutes + " minutes");
	}

	/** Index of the period, within its hour, that holds this minute of the hour (m15: minute 37 gives 2). */
	public int getHourlySubPeriod(int minuteOfHour) {
		return minuteOfHour / minutes;
	}

	/** A UTC calendar at the start of the period that holds the time. */
	public GregorianCalendar trim(long time) {
		long period = minutes * TimeUtils.MSEC_IN_MINUTE;
		// floorMod rounds down even before the epoch. With m15, 01:37:20 gives 01:30:00, and 1 ms
		// before the epoch gives 23:45 of the previous day.
		return TimeUtils.newCalendar(time - Math.floorMod(time, period));
	}
}
