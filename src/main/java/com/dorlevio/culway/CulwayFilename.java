/*
 * Naming convention for Culway downloads: format keeps the data file's own name and ignores the
 * polling entry and index, while getDate reads the download time back from the start of a file's
 * name.
 */
package com.dorlevio.culway;

import com.wellalin.pollingsystem.PollingFilenameConvention;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Names a downloaded Culway file as its data file does (CRDDownloadedFileName):
 * "YYYY-MM-DD HHhMMmSSs Culway <station> <dir>.CRD", the time of the download in UTC.
 */
public class CulwayFilename extends PollingFilenameConvention {

	/**
	 * The quoted h, m and s are literal letters, so a time is written like 14h05m09s.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd HH'h'mm'm'ss's'";

	public CulwayFilename() {
	}

	@Override
	public String format(TrafficLoggerPollingEntry entry, TrafficLoggerDataFile dataFile, int idx) {
		return dataFile.getName();
	}

	/**
	 * The download time at the start of the file's name; 0 for a name that does not start with
	 * one.
	 */
	public static long getDate(File f) {
		// Parsing from position 0 stops where the pattern ends, so the station and direction after
		// the time are ignored; a name that does not match makes parse return null instead of
		// throwing.
		Date date = RawFmtUtils.simpleDateFormat(DATE_PATTERN).parse(f.getName(), new ParsePosition(0));
		return (date == null) ? 0 : date.getTime();
	}
}
