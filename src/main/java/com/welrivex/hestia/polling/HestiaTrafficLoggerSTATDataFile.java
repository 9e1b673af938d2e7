package com.welrivex.hestia.polling;

import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.wimshot.ConnectionDetails;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This class is a HestiaTrafficLoggerDataFile.
 * It is an implementation of TrafficLoggerDataFile.
 * It has one model-specific field, the STAT file number
 * (121 plus the number of days back from today).
 * You should use the access functions to see the rest of the fields.
 * @see TrafficLoggerDataFile
 */
public class HestiaTrafficLoggerSTATDataFile implements TrafficLoggerDataFile
{
	/**
	 * Always the prefix of every file name, while statFileNumber moves with daysBack.
	 */
	private static final int F121 = 121;
	
	/**
	 * Connection
	 */
	private final ConnectionDetails details;
	
	private String stationID;
	/**
	 * 121 plus the number of days back from the current day. Today it is 121, yesterday 122 and so on
	 */
	private int statFileNumber = F121;
	private int daysBack;
	
	
	
	/**
	 * The constructor for a HestiaTrafficLoggerDataFile.
	 * @param details The instance of the HestiaTrafficLoggerDataFile will have the same
	 * DeviceID as these details.
	 * @param daysBack How many days back from today, starts from 0
	 */
	public HestiaTrafficLoggerSTATDataFile( final ConnectionDetails details, int daysBack ) {
		this.details = details;
		this.stationID = details.deviceID;
		
		// this.daysBack starts at 0, so this stores daysBack as given. With daysBack 2,
		// statFileNumber becomes 121 + 2 = 123.
		this.daysBack = this.daysBack + daysBack;
		this.statFileNumber = this.statFileNumber + daysBack; 
	}
	
	
	// Interface Methods ////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the file's name.
	 * Format F121[MM][DD].[StationCode]
	 * @return the file's name.
	 */
	@Override
	public String getName() {
		// A fresh calendar is built on each call, so the name follows the current date in the
		// device's time zone, and two calls either side of midnight give different names.
		GregorianCalendar gc = new GregorianCalendar( TimeZone.getTimeZone( details.timeZone ));
		gc.add(Calendar.DAY_OF_MONTH, -daysBack);
		StringBuilder sb = new StringBuilder();
		// The prefix is the fixed F121, not statFileNumber, so files for different days differ
		// only in the month and day. On 6 March with daysBack 1 the name starts F1210305.
		sb.append("F" ).append( F121 );
		
		// Month
		if (gc.get(Calendar.MONTH ) + 1 < 10) sb.append( "0" );
		sb.append( gc.get(Calendar.MONTH ) + 1 );
		
		// Day of Month
		if (gc.get(Calendar.DAY_OF_MONTH) < 10) sb.append( "0" );
		sb.append( gc.get(Calendar.DAY_OF_MONTH) );
		
		sb.append(".").append( getFileType() );	// this is 3 characters + dot.
		return sb.toString();
	}
	//this method is required by the Interface TrafficLoggerDataFile
	/**
	 * This method returns the date in milliseconds since 01.01.1970.
	 * The time is 00:00:00 for this date.
	 * For example if the method returns 1160092800000 it means the first date
	 * in the file is 06.10.2006 at 00:00:00
	 */
	@Override
	public long getFirstDate()
	{
		// This equals daysBack + 1, so the midnight returned is one day before the date in
		// getName. With daysBack 0 it is the start of yesterday.
		int days = statFileNumber - F121 + 1;
		GregorianCalendar gc = new GregorianCalendar( TimeZone.getTimeZone( details.timeZone ));
		TimeUtils.resetMidnight(gc);
		gc.add(Calendar.DAY_OF_MONTH, -days);
		return gc.getTimeInMillis();
	}
	
	/**
	 * Returns 0.
	 * @see TrafficLoggerDataFile#numberOfRecords()
	 */
	@Override
	public int numberOfRecords() { 
		return 0; 
	}
	
	/**
	 * Returns the fixed file size of 17046 bytes.
	 * @see TrafficLoggerDataFile#size()
	 */
	@Override
	public long size() { 
		return 17046L; 
	}
	
	/**
	 * Returns stationID adjusted to a length of 3 characters.
	 * @return the device ID of the device this file was logged by.
	 */
	@Override
	public String getFileType() {
		return HestiaPollingLogger.ensureStationIDLength(stationID, 3);
	}
	
	//Model Specific methods /////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * This method returns the value of the field "Hestia Status Traffic Logger Data File Number".
	 * It is 121 plus the number of days back from today.
	 * @return the HestiaStatusTrafficLoggerDataFileNumber.
	 */
	public int getStatFileNumber() {
		return statFileNumber;
	}
	/**
	 * Returns 1. One day status can't be landed to several days archive. 
	 * @return 1
	 * @see com.wellalin.pollingsystem.TrafficLoggerDataFile#numberOfLandedFiles()
	 */
	@Override
	public int numberOfLandedFiles(){
		return 1;
	}
	
	
}
