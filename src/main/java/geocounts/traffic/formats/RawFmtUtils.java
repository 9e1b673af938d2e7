/*
 * Static helpers for reading and writing GC text: building calendars, truncating them to day,
 * month or year, fixed date-time formats, and splitting delimited fields. Most calls pass straight
 * to TimeUtils. resetMonth and resetYear first move the day and then let resetMidnight clear the
 * time, so the order of those two steps matters.
 */
package geocounts.traffic.formats;

import com.wellalin.traffic.common.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

/**
 * Date and text helpers of the GC format. Calendars and formats are UTC and months are 0-based,
 * as in TimeUtils, which does the work where the two overlap.
 */
public class RawFmtUtils {
	/**
	 * The long factor makes the arithmetic long, and MSEC_IN_DAY comes to 86,400,000.
	 */
	public static final long MSEC_IN_HOUR = 60 * 60 * 1000L;
	public static final long MSEC_IN_DAY = 24 * MSEC_IN_HOUR;
	/**
	 * A double (1440.0), so dividing by it keeps fractions of a day.
	 */
	public static final double MINUTES_IN_DAY = 24 * 60;

	/** Now. */
	public static GregorianCalendar newGregorianCalendar() {
		return TimeUtils.newCalendar();
	}

	public static GregorianCalendar newGregorianCalendar(long time) {
		return TimeUtils.newCalendar(time);
	}

	/** The start of that hour; month is 0-based. */
	public static GregorianCalendar newGregorianCalendar(int year, int month, int day, int hour) {
		return TimeUtils.newCalendar(year, month, day, hour, 0, 0, 0);
	}

	/** Sets the calendar to the start of its day, and returns that time. */
	public static long resetMidnight(GregorianCalendar gc) {
		return TimeUtils.resetMidnight(gc);
	}

	/** Sets the calendar to the start of its month, and returns that time. */
	public static long resetMonth(GregorianCalendar gc) {
		// Day 1 of the same month and year is set first, then resetMidnight zeroes the time, so 17
		// March 14:20 becomes 1 March 00:00, and that instant is returned.
		gc.set(Calendar.DAY_OF_MONTH, 1);
		return resetMidnight(gc);
	}

	/** Sets the calendar to the start of its year, and returns that time. */
	public static long resetYear(GregorianCalendar gc) {
		// DAY_OF_YEAR 1 moves to 1 January of the calendar's own year before the time is cleared.
		gc.set(Calendar.DAY_OF_YEAR, 1);
		return resetMidnight(gc);
	}

	/** A calendar at the start of the day of the time. */
	public static GregorianCalendar trimDay(long time) {
		GregorianCalendar result = newGregorianCalendar(time);
		resetMidnight(result);
		return result;
	}

	/** Whole days from time1 to time2 (time2 - time1), truncated. */
	public static int daysDifference(long time1, long time2) {
		return TimeUtils.daysDifference(time1, time2);
	}

	public static int getMinute(long time) {
		// A fresh UTC calendar is built on each call, so the minute and second are those of UTC,
		// not of a local zone.
		return newGregorianCalendar(time).get(Calendar.MINUTE);
	}

	public static int getSecond(long time) {
		return newGregorianCalendar(time).get(Calendar.SECOND);
	}

	/** A SimpleDateFormat in UTC. */
	public static SimpleDateFormat simpleDateFormat(String pattern) {
		return TimeUtils.simpleDateFormat(pattern);
	}

	/** e.g. 2021-01-11T01:05:00Z */
	public static String ISO8601_format(long time) {
		// Each call builds its own format rather than keeping one in a field.
		return simpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(time));
	}

	/** e.g. 2021-01-11T01:05:00.250Z */
	public static String ISO8601_MSECS_format(long time) {
		return simpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(time));
	}

	/** yyyy-MM-dd: parsing gives the start of the day. */
	public static SimpleDateFormat ISO8601_DATEONLY() {
		return simpleDateFormat("yyyy-MM-dd");
	}

	/** HH:mm:ss: parsing gives the ms after midnight. */
	public static SimpleDateFormat ISO8601_TIMEONLY() {
		return simpleDateFormat("HH:mm:ss");
	}

	public static String ISO8601_DATEONLY_format(long time) {
		return ISO8601_DATEONLY().format(new Date(time));
	}

	public static String ISO8601_TIMEONLY_format(long time) {
		return ISO8601_TIMEONLY().format(new Date(time));
	}

	/** Parses the 23 characters of yyyy-MM-dd HH:mm:ss.SSS (UTC). */
	public static long parseUniversalDateTime23(String text) throws ParseException {
		// Text the format cannot parse from its start raises ParseException.
		return simpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(text).getTime();
	}

	/** Splits at every delimiter; empty fields are kept, so "a,,b," gives 4 fields. */
	public static String[] split(String text, char delimiter) {
		// Pattern.quote makes the delimiter literal, so '.' or '|' do not act as regex, and the
		// limit -1 keeps the trailing empty fields that split would otherwise drop.
		return text.split(Pattern.quote(String.valueOf(delimiter)), -1);
	}

	/** Splits like split() and parses each field (blanks around it ignored) as an int. */
	public static int[] splitInt(String text, char delimiter) {
		String[] fields = split(text, delimiter);
		int[] result = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			// With trim, " 7 " parses as 7, but an empty field, as in "1,,2", throws
			// NumberFormatException.
			result[i] = Integer.parseInt(fields[i].trim());
		}
		return result;
	}
}
