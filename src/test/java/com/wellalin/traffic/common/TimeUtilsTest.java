/*
 * Pins down TimeUtils' calendar cuts, time differences and device clock fields while the JVM's
 * default zone is far from UTC. Any result that followed the default zone would fail these tests.
 */
package com.wellalin.traffic.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TimeUtilsTest {

	/**
	 * Holds the zone in force before each test; restoreZone puts it back, because
	 * TimeZone.setDefault changes the whole JVM, including other tests.
	 */
	private TimeZone defaultZone;

	/** Day and hour cuts must not follow the JVM's zone: run the rules under a zone far from UTC. */
	@BeforeEach
	void farFromUtc() {
		defaultZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
	}

	@AfterEach
	void restoreZone() {
		TimeZone.setDefault(defaultZone);
	}

	@Test
	void dayAndHourCutsAreUtcAndChangeTheCalendarInPlace() {
		GregorianCalendar gc = TimeUtils.newCalendar(2021, Calendar.JANUARY, 11, 23, 45, 10, 500);
		// newCalendar's month is zero-based, and the milliseconds match the fields read as UTC.
		assertEquals(1610408710500L, gc.getTimeInMillis());

		long hour = TimeUtils.resetHour(gc);
		// The hour cut drops 45 min 10.5 s: 1610408710500 − 2710500 = 1610406000000.
		assertEquals(1610406000000L, hour);
		assertEquals(hour, gc.getTimeInMillis());

		long midnight = TimeUtils.resetMidnight(gc);
		assertEquals(TimeUtils.newCalendar(2021, 0, 11).getTimeInMillis(), midnight);
		// The midnight cut goes 23 hours further back: 1610406000000 − 82800000.
		assertEquals(1610323200000L, midnight);
		assertEquals(midnight, gc.getTimeInMillis());

		// A day runs from midnight up to, but not including, the next midnight: the last
		// millisecond before it belongs to the day, the one before midnight does not.
		assertTrue(TimeUtils.areSameDay(midnight, midnight + TimeUtils.MSEC_IN_DAY - 1));
		assertFalse(TimeUtils.areSameDay(midnight - 1, midnight));
		assertEquals("2021-01-11 00:00:00", TimeUtils.formatDateTime(midnight));
	}

	@Test
	void differencesAreLaterMinusEarlierInWholeUnits() {
		long a = TimeUtils.newCalendar(2021, 0, 1).getTimeInMillis();
		long b = a + 2 * TimeUtils.MSEC_IN_DAY + 3 * TimeUtils.MSEC_IN_HOUR + 59 * TimeUtils.MSEC_IN_MINUTE + 59999;
		// b is 2 d 3 h 59 min 59.999 s after a. Every unit truncates, so this gives 51 hours, not
		// 52, and the seconds drop the 999 ms.
		assertEquals(2, TimeUtils.daysDifference(a, b));
		assertEquals(51, TimeUtils.hoursDifference(a, b));
		assertEquals(51 * 60 + 59, TimeUtils.minutesDifference(a, b));
		assertEquals((51 * 60 + 59) * 60 + 59, TimeUtils.secondsDifference(a, b));
		// Swapping the arguments gives a negative count.
		assertEquals(-2, TimeUtils.daysDifference(b, a));
	}

	@Test
	void deviceClockFieldsAreZeroBasedMonthsAndCarryOver() {
		TimeUtils.DateTimeElements dte = new TimeUtils.DateTimeElements();
		dte.year = 2020;
		dte.month = 1;
		dte.day = 29;
		dte.hour = 23;
		dte.minute = 59;
		dte.second = 60;
		// Month 1 is February. Second 60 carries into the minute, the hour and the day, and day 29
		// is the last day of that leap-year month, so the result rolls into the next month.
		dte.reCompute();
		assertEquals(2, dte.month);
		assertEquals(1, dte.day);
		assertEquals(0, dte.hour);
		// The recomputed fields give the same instant as a calendar built directly for the start
		// of the next month.
		assertEquals(TimeUtils.newCalendar(2020, Calendar.MARCH, 1).getTimeInMillis(), dte.getTimeInMillis());
	}
}
