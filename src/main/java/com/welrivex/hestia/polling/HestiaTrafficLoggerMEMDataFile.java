/*
 * getName is the only member with content; size, first date and record count are all 0, and
 * doRetrieveData checks the size only for STAT files.
 */
package com.welrivex.hestia.polling;

import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.wimshot.ConnectionDetails;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Hestia MEM file is downloaded as a single file.
 *
 */
public class HestiaTrafficLoggerMEMDataFile implements TrafficLoggerDataFile
{

	private final String deviceID;
	private final ConnectionDetails details;
	
	public HestiaTrafficLoggerMEMDataFile (ConnectionDetails details)
	{
		this.details = details;
		this.deviceID = details.deviceID;
	}
	
	@Override
	public long getFirstDate()
	{
		return 0;
	}

	@Override
	public String getFileType()
	{
		return "MEM";
	}

	@Override
	public long size()
	{
		return 0;
	}

	@Override
	public int numberOfLandedFiles()
	{
		return 1;
	}

	/**
	 * The name is YYMMDDHH of the current time in the station's time zone, then the device ID
	 * padded to at least two characters, then ".MEM": hour 9 and ID "7" end in "0907.MEM".
	 * HestiaLocalMEMRegistry.parseDate reads the hour back from characters 6 to 8.
	 */
	@Override
	public String getName()
	{
		GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(details.timeZone));
		StringBuilder sb = new StringBuilder();
		sb.append(gc.get(Calendar.YEAR)-2000);
		if (gc.get(Calendar.MONTH)+1 < 10)
			sb.append("0");
		sb.append(gc.get(Calendar.MONTH)+1);
		if (gc.get(Calendar.DAY_OF_MONTH) < 10)
			sb.append("0");
		sb.append(gc.get(Calendar.DAY_OF_MONTH));
		if (gc.get(Calendar.HOUR_OF_DAY) < 10)
			sb.append("0");
		sb.append(gc.get(Calendar.HOUR_OF_DAY));
		if (deviceID.length() < 2)
			sb.append("0");
		sb.append(deviceID);
		sb.append(".MEM");
		return sb.toString();
	}

	@Override
	public int numberOfRecords()
	{
		return 0;
	}

}
