/*
 * Parses and builds TIRTL realtime file names. The parsing constructor splits a name into public
 * fields with one regex. toFileName writes those fields back out in the same layout, and
 * getAll15MinutesForDay reuses that layout for each quarter-hour time of the day.
 */
package com.wellalin.traffic.codecs.tirtl;

import com.wellalin.traffic.common.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The name of a TIRTL realtime data file: station, start (the site's local date and time), the
 * site's UTC offset as hhmm, the period the file covers, the data type and the extensions, e.g.
 * "T1_20261213_0015+1000_15m_vehicle.csv.bz2" (station T1, 13 Dec 2026 00:15 at UTC+10, 15
 * minutes of vehicles).
 */
public class TirtlRealtimeFilename {

	/**
	 * The groups are station, year, month, day, hour, minute, signed offset, count, unit, data
	 * type, extension and an optional compression extension. The station group is greedy, so it
	 * may hold underscores, while the data type and extension hold no dot.
	 */
	private static final Pattern NAME = Pattern.compile("(.+)_(\\d{4})(\\d{2})(\\d{2})_(\\d{2})(\\d{2})([+-]\\d{4})_(\\d+)([a-z]+)_([^._]+)\\.([^.]+)(?:\\.(.+))?");

	/** start of the file; month 0-based */
	public final TimeUtils.DateTimeElements dateTime = new TimeUtils.DateTimeElements();
	public String stationID;
	public String dataType;
	public String ext;
	/** the compression's extension, or null */
	public String zipExt;
	/** UTC offset as hours*100 + minutes, e.g. 1000 or -500 */
	public int timeZone;
	/**
	 * The no-argument constructor keeps 15-minute periods unless setIncrement changes them.
	 */
	private TirtlFilenameTimePeriod period = TirtlFilenameTimePeriod.m;
	private int increment = 15;

	public TirtlRealtimeFilename() {
	}

	/**
	 * Parses a file name.
	 *
	 * @throws IllegalArgumentException when the name is not such a file name
	 */
	public TirtlRealtimeFilename(String name) {
		Matcher m = NAME.matcher(name);
		if (!m.matches()) throw new IllegalArgumentException("Not a TIRTL file name: " + name);
		stationID = m.group(1);
		dateTime.year = Integer.parseInt(m.group(2));
		// Stored 0-based for Calendar, so "12" becomes 11; toFileName adds the 1 back.
		dateTime.month = Integer.parseInt(m.group(3)) - 1;
		dateTime.day = Integer.parseInt(m.group(4));
		dateTime.hour = Integer.parseInt(m.group(5));
		dateTime.minute = Integer.parseInt(m.group(6));
		// parseInt reads the sign: "+1000" gives 1000 and "-0930" gives -930.
		timeZone = Integer.parseInt(m.group(7));
		increment = Integer.parseInt(m.group(8));
		// "m" is the only known unit; any other letters make valueOf throw
		// IllegalArgumentException.
		period = TirtlFilenameTimePeriod.valueOf(m.group(9));
		dataType = m.group(10);
		ext = m.group(11);
		zipExt = m.group(12);
	}

	public void setIncrement(TirtlFilenameTimePeriod period, int increment) {
		this.period = period;
		this.increment = increment;
	}

	public String toFileName() {
		return toFileName(dateTime.hour, dateTime.minute);
	}

	private String toFileName(int hour, int minute) {
		// The offset is written as a sign plus four digits of its absolute value, so -930 gives
		// "-0930". The compression extension gets its dot only when it is present.
		return String.format("%s_%04d%02d%02d_%02d%02d%s%04d_%d%s_%s.%s%s", stationID, dateTime.year, dateTime.month + 1, dateTime.day,
				hour, minute, timeZone < 0 ? "-" : "+", Math.abs(timeZone), increment, period, dataType, ext, zipExt != null ? "." + zipExt : "");
	}

	/** The names of the 96 quarter-hour files of the day, from 00:00 to 23:45. */
	public List<String> getAll15MinutesForDay() {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < 96; i++) {
			// Slot i is hour i/4 and minute (i%4)*15, so i=37 gives 09:15. The date, station and
			// all other fields come from this object.
			result.add(toFileName(i / 4, (i % 4) * 15));
		}
		return result;
	}
}
