/*
 * Stand-in for the com.deus.wim.ecm library, which no registry serves: the names of the daily
 * statistics (STAT) files of an ECM Hestia station, "F121MMDD.nnn" (nnn the station), as the
 * polling driver lands them. A file is named by the day after the one it counts: F1210306.007
 * holds the statistics of 5 March. The year is not in the name: it is the latest year that puts
 * the name's date on or before today.
 */
package com.deus.wim.ecm;

import com.wellalin.traffic.common.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class StatisticalFileNamingConvention {

	/** Whole days from time1 to time2 (time2 - time1), truncated. */
	public static int daysDifference(long time1, long time2) {
		return TimeUtils.daysDifference(time1, time2);
	}

	/**
	 * The midnights from range[0] (included) to range[1] (excluded), one every daysPerFile days,
	 * that none of the files counts.
	 */
	public static long[] checkForMissingDays(long[] range, File[] files, int daysPerFile, String timeZone) {
		List<Long> counted = new ArrayList<Long>();
		for (File f : files)
			counted.add(StatFilenameFilter.dayCounted(f, timeZone));
		GregorianCalendar day = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
		day.setTimeInMillis(range[0]);
		List<Long> missing = new ArrayList<Long>();
		for (long d = TimeUtils.resetMidnight(day); d < range[1]; d = day.getTimeInMillis()) {
			if (!counted.contains(d))
				missing.add(d);
			day.add(Calendar.DATE, daysPerFile);
		}
		long[] result = new long[missing.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = missing.get(i);
		return result;
	}

	public static class StatFilenameFilter {

		private static boolean accept(File f) {
			return f.isFile() && f.getName().toUpperCase().matches("F121\\d{4}\\.\\w{3}");
		}

		/** Midnight of the day the file counts (the day before the date in its name). */
		private static long dayCounted(File f, String timeZone) {
			String name = f.getName();
			GregorianCalendar today = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
			TimeUtils.resetMidnight(today);
			GregorianCalendar gc = (GregorianCalendar) today.clone();
			gc.set(Calendar.MONTH, Integer.parseInt(name.substring(4, 6)) - 1);
			gc.set(Calendar.DATE, Integer.parseInt(name.substring(6, 8)));
			if (gc.after(today))
				gc.add(Calendar.YEAR, -1);
			gc.add(Calendar.DATE, -1);
			return gc.getTimeInMillis();
		}

		/** The STAT files of the folder that count a day from from (included) to to (excluded), oldest first. */
		public static File[] listAndSort(File dir, long from, long to, String timeZone) {
			File[] all = dir.listFiles();
			List<File> result = new ArrayList<File>();
			for (File f : all == null ? new File[0] : all) {
				if (accept(f)) {
					long day = dayCounted(f, timeZone);
					if (day >= from && day < to)
						result.add(f);
				}
			}
			File[] sorted = result.toArray(new File[0]);
			Arrays.sort(sorted, Comparator.comparingLong(f -> dayCounted(f, timeZone)));
			return sorted;
		}
	}
}
