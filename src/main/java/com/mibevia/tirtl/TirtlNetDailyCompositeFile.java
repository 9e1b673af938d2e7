package com.mibevia.tirtl;

import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.traffic.codecs.tirtl.TirtlFilenameTimePeriod;
import com.wellalin.traffic.codecs.tirtl.TirtlRealtimeFilename;

import geocounts.traffic.formats.RawTrafficDataFilename;

import java.util.List;

/**
 * One station-day of 15-minute vehicle files, named after the first file of that day.
 */
public class TirtlNetDailyCompositeFile implements TrafficLoggerDataFile{
	private TirtlRealtimeFilename fileName = new TirtlRealtimeFilename();
	private TirtlNetDailyCompositeFile(){}
	public static TirtlNetDailyCompositeFile create15MinsVehFiles(
			String stationID, 
			int[] ymd_on_server,
			int tz_hours, int tz_minutes,
			boolean bz2
	)
	{
		final TirtlNetDailyCompositeFile result = new TirtlNetDailyCompositeFile();
		result.fileName.dateTime.year = ymd_on_server[0];
		result.fileName.dateTime.month = ymd_on_server[1];
		result.fileName.dateTime.day = ymd_on_server[2];
	    result.fileName.dateTime.reCompute();
		result.fileName.dataType = "vehicle";
		result.fileName.ext = "csv";
		// Without bz2, zipExt is left as the filename object has it.
		if(bz2) result.fileName.zipExt = "bz2";
		// Offset packed as hhmm: +10h gives 1000, -5h gives -500.
		result.fileName.timeZone =  tz_hours*100 + tz_minutes;
		result.fileName.stationID = stationID;
		result.fileName.setIncrement(TirtlFilenameTimePeriod.m, 15);
		return result;
	}
	/**Names of all 15 minute files of the day*/
	public List<String> getAll15MinutesForDay(){
		return fileName.getAll15MinutesForDay();
	}
	public String getStationID(){
	    return fileName.stationID;
	}
	public void setStationID(String value){
        fileName.stationID = value;
    }
	/**
	 * @return year, month (zero based) and day of this file
	 * */
	public int[] getYMD_OnServer(){
		return new int[]{fileName.dateTime.year, fileName.dateTime.month, fileName.dateTime.day};
	}
	/**Name of the first file of the day*/
	public String getFirstTirtlFileName(){
		return fileName.toFileName();
	}
	@Override
	public String getName() {
		RawTrafficDataFilename result = new RawTrafficDataFilename();
		result.setStationID(getStationID());
		result.startDateTime[0] = fileName.dateTime.year;
		// The raw filename takes a 1-based month, while dateTime keeps it zero-based.
		result.startDateTime[1] = fileName.dateTime.month + 1;
		result.startDateTime[2] = fileName.dateTime.day;
		return result.toString();
	}
	/**
	 * The date represented by this file (Not the date downloaded), in millis
	 * */
	@Override
	public long getFirstDate(){
	    return fileName.dateTime.getTimeInMillis();
    }
	/**
	 * The size is not known (unknown = -1)
	 * */
	@Override
	public long size() {
		return -1;
	}
	/**
	 * The number of records is not known (unknown = -1)
	 * */
	@Override
	public int numberOfRecords() {
		return -1;
	}

	@Override
	public String getFileType() {
		return fileName.dataType;
	}
	
	@Override
	public String toString() {
		return fileName.toFileName();
	}
	@Override
	public int numberOfLandedFiles() {
		return 1;
	}
}
