/*
 * Collects UTC time arithmetic for the drivers. All calendar factories start from newCalendar(),
 * so every cut uses the same UTC zone. Besides them it offers whole-unit differences, two-digit
 * year repair and formatting. It also has a DateTimeElements holder for device clock fields and an
 * aggregator that cuts a time-ordered stream into fixed sub-hour periods. Both rely on the UTC
 * factories, so their period and day boundaries fall on UTC clock times.
 */
package com.wellalin.traffic.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import geocounts.traffic.formats.TimedObject;

/**
 * Time helpers shared by the drivers. Calendars and formats are in UTC, so that day and hour
 * cuts do not depend on the JVM's default zone. Months are 0-based, as in Calendar.
 */
public class TimeUtils {

	public static final long MSEC_IN_SECOND = 1000L;
	public static final long MSEC_IN_MINUTE = 60 * MSEC_IN_SECOND;
	/**
	 * Unlike the other constants this is an int, 3,600,000 ms; MSEC_IN_DAY widens it with 24L.
	 */
	public static final int MSEC_IN_HOUR = 60 * 60 * 1000;
	public static final long MSEC_IN_DAY = 24L * MSEC_IN_HOUR;

	public static final TimeZone UTC = new SimpleTimeZone(0, "UTC");

	public static GregorianCalendar newCalendar() {
		return new GregorianCalendar(UTC);
	}

	public static GregorianCalendar newCalendar(long time) {
		GregorianCalendar result = newCalendar();
		result.setTimeInMillis(time);
		return result;
	}

	public static GregorianCalendar newCalendar(Long time) {
		// The time is unboxed, so a null time throws NullPointerException.
		return newCalendar(time.longValue());
	}

	/** Midnight (UTC) of the day; month is 0-based. */
	public static GregorianCalendar newCalendar(int year, int month, int day) {
		return newCalendar(year, month, day, 0, 0, 0, 0);
	}

	/** month is 0-based. */
	public static GregorianCalendar newCalendar(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		GregorianCalendar result = newCalendar();
		// clear() drops the current time that a new calendar starts with, so only the fields set
		// below decide the result.
		result.clear();
		result.set(year, month, day, hour, minute, second);
		result.set(Calendar.MILLISECOND, millisecond);
		// This forces the calendar to compute its time now, so fields out of range are normalised
		// before it is returned: minute 75 becomes minute 15 of the next hour.
		result.getTimeInMillis();
		return result;
	}

	/** Sets the calendar to the start of its day, and returns that time. */
	public static long resetMidnight(GregorianCalendar gc) {
		// The hour is set first and resetHour zeroes the smaller fields; the calendar is changed
		// in place.
		gc.set(Calendar.HOUR_OF_DAY, 0);
		return resetHour(gc);
	}

	/** Sets the calendar to the start of its hour, and returns that time. */
	public static long resetHour(GregorianCalendar gc) {
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		return gc.getTimeInMillis();
	}

	public static boolean areSameDay(long time1, long time2) {
		// floorDiv cuts days at UTC midnight even for times before 1970, so -1 ms falls in day -1,
		// not in day 0 with 0 ms.
		return Math.floorDiv(time1, MSEC_IN_DAY) == Math.floorDiv(time2, MSEC_IN_DAY);
	}

	/** Whole days from time1 to time2 (time2 - time1), truncated. */
	public static int daysDifference(long time1, long time2) {
		// Division truncates toward zero: 36 hours gives 1 and -36 hours gives -1. The other
		// differences below work the same way.
		return (int)((time2 - time1) / MSEC_IN_DAY);
	}

	/** Whole hours from time1 to time2 (time2 - time1), truncated. */
	public static int hoursDifference(long time1, long time2) {
		return (int)((time2 - time1) / MSEC_IN_HOUR);
	}

	/** Whole minutes from time1 to time2 (time2 - time1), truncated. */
	public static int minutesDifference(long time1, long time2) {
		return (int)((time2 - time1) / MSEC_IN_MINUTE);
	}

	/** Whole seconds from time1 to time2 (time2 - time1), truncated. */
	public static int secondsDifference(long time1, long time2) {
		return (int)((time2 - time1) / MSEC_IN_SECOND);
	}

	/** A two-digit year (a device clock's) as 20yy; a four-digit year stays. */
	public static int fixY2K(int year) {
		return year < 100 ? 2000 + year : year;
	}

	public static int fixY2K(byte year) {
		// The mask reads the byte as unsigned, so a byte of -1 is 255 and passes through
		// unchanged, while 0 to 99 get 2000 added.
		return fixY2K(year & 0xFF);
	}

	public static int currentYear() {
		// This is the year in UTC, which can differ from the local year around New Year.
		return newCalendar().get(Calendar.YEAR);
	}

	public static String formatDateTime(long time) {
		// Each call makes a new format, so no format instance is shared between threads.
		return simpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	public static String formatDateTime(Date time) {
		return formatDateTime(time.getTime());
	}

	/** A SimpleDateFormat in UTC. */
	public static SimpleDateFormat simpleDateFormat(String pattern) {
		SimpleDateFormat result = new SimpleDateFormat(pattern);
		result.setTimeZone(UTC);
		return result;
	}

	/**
	 * Date and time fields of a device clock (UTC, month 0-based). Set the fields, then call
	 * reCompute(), which normalises them (e.g. second 60 carries into the minute).
	 */
	public static class DateTimeElements {
		public int year;
		public int month;
		public int day;
		public int hour;
		public int minute;
		public int second;
		public int millisecond;

		/**
		 * Builds a calendar from the fields, which normalises them, then reads every field back:
		 * minute 59 with second 60 becomes minute 0, second 0 of the next hour. The unqualified
		 * newCalendar() here is DateTimeElements' own method, not the static one.
		 */
		public void reCompute() {
			GregorianCalendar gc = newCalendar();
			year = gc.get(Calendar.YEAR);
			month = gc.get(Calendar.MONTH);
			day = gc.get(Calendar.DAY_OF_MONTH);
			hour = gc.get(Calendar.HOUR_OF_DAY);
			minute = gc.get(Calendar.MINUTE);
			second = gc.get(Calendar.SECOND);
			millisecond = gc.get(Calendar.MILLISECOND);
		}

		public GregorianCalendar newCalendar() {
			return TimeUtils.newCalendar(year, month, day, hour, minute, second, millisecond);
		}

		public long getTimeInMillis() {
			return newCalendar().getTimeInMillis();
		}
	}

	/**
	 * Groups timed objects, pushed in time order, into periods of 60 / periodsPerHour minutes
	 * (UTC). push returns true when an object starts a new period while the previous one holds
	 * objects; returnList then hands over that finished period.
	 */
	public static class TimedObjectMinuteAggregator<T extends TimedObject> {
		private final long periodLength;
		private List<T> current = new ArrayList<>();
		/**
		 * Long.MIN_VALUE matches no ordinary period start, so the first push always opens a period
		 * without finishing one.
		 */
		private long currentStart = Long.MIN_VALUE;
		private List<T> finished = new ArrayList<>();
		private long finishedStart;

		public TimedObjectMinuteAggregator(int periodsPerHour) {
			// Integer division in ms: 4 gives 900,000 (15 minutes), and 0 throws
			// ArithmeticException.
			this.periodLength = MSEC_IN_HOUR / periodsPerHour;
		}

		/**
		 * With 4 periods per hour, pushing 10:05, 10:14 and 10:16 returns true on the third push.
		 * returnList then gives the first two objects with start 10:00.
		 */
		public boolean push(T object) {
			// floorMod rounds down to the period start even for negative times; with 15-minute
			// periods, 10:14 gives 10:00.
			long start = object.getTime() - Math.floorMod(object.getTime(), periodLength);
			boolean done = false;
			// Any change of start closes the current period, even when the object belongs to an
			// earlier period and was pushed out of order.
			if(start != currentStart) {
				if(!current.isEmpty()) {
					// Only one finished period is held, so call returnList after each true result,
					// or the next finished period replaces it. The last period is handed over only
					// after an object of a later period arrives.
					finished = current;
					finishedStart = currentStart;
					current = new ArrayList<>();
					done = true;
				}
				currentStart = start;
			}
			current.add(object);
			return done;
		}

		/** Adds the objects of the finished period to the list and returns the period's start. */
		public long returnList(List<? super T> list) {
			list.addAll(finished);
			// A fresh list, so a second call adds nothing but returns the same start.
			finished = new ArrayList<>();
			return finishedStart;
		}
	}
}
