/*
 * Builds landing paths from "/ST000", the station ID zero-padded to three characters, "/DATA/" and
 * the data file's own name. That is the same directory the registries in HestiaPollingLogger list
 * to find earlier downloads. A null data file yields only the directory.
 */
package com.welrivex.hestia.polling;

import com.wellalin.pollingsystem.PollingFilenameConvention;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class HestiaSTAT_MEMPollingFilename extends PollingFilenameConvention
{

	@Override
	public String format(TrafficLoggerPollingEntry entry,
			TrafficLoggerDataFile dataFile, int idx)
	{
		if (dataFile == null)
			return getStationDir (entry.getClientStationId());

		return getStationDir (entry.getClientStationId()) + dataFile.getName();
	}

	@Override
	public boolean hasOffset()
	{
		return true;
	}

	private String getStationDir (String entryStationID)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("/ST000").append(HestiaPollingLogger.ensureStationIDLength(entryStationID, 3)).append("/DATA/");
		return sb.toString();
	}

	
	/**
	 * Moves today back by statFileNumber minus 121 days, so 121 gives today and 125 four days ago.
	 * It then writes "F121", the two-digit month and day, and the three-character station suffix:
	 * station "7" on month 3, day 5 gives "/ST000007/DATA/F1210305.007".
	 */
	private String formatSTATFile(String entryStationID, String timeZone, int statFileNumber)
	{
		GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
		final int F121 = 121;
		final int daysBack =(statFileNumber)-F121;
		gc.add(Calendar.DAY_OF_MONTH, -daysBack);

		StringBuilder sb = new StringBuilder();
		sb.append(getStationDir (entryStationID));
		sb.append("F").append(F121);
		if (gc.get(Calendar.MONTH)+1 < 10)
			sb.append("0");
		sb.append(gc.get(Calendar.MONTH)+1);
		if (gc.get(Calendar.DAY_OF_MONTH) < 10)
			sb.append("0");
		sb.append(gc.get(Calendar.DAY_OF_MONTH));
		sb.append(".").append(HestiaPollingLogger.ensureStationIDLength(entryStationID, 3));
		return sb.toString();
	}

	/**
	 * Writes YY, MM and DD of today, then the station ID as an integer padded to two digits, then
	 * ".MEM"; a non-numeric ID makes Integer.parseInt throw.
	 */
	private String formatMEMFile(String entryStationID, String timeZone)
	{
		GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
		StringBuilder sb = new StringBuilder();	
		sb.append(getStationDir (entryStationID));
		sb.append(gc.get(Calendar.YEAR)-2000);
		if (gc.get(Calendar.MONTH)+1 < 10)
			sb.append("0");
		sb.append(gc.get(Calendar.MONTH)+1);
		if (gc.get(Calendar.DAY_OF_MONTH) < 10)
			sb.append("0");
		sb.append(gc.get(Calendar.DAY_OF_MONTH));
		int intID = Integer.parseInt(entryStationID);
		if (intID < 10)
			sb.append("0");
		sb.append(intID);
		sb.append(".MEM");
		return sb.toString();
	}
}
