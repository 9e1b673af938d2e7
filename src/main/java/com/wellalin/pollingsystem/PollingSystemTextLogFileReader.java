/*
 * Reads polling events from a plain-text log file whose name starts with a yyyyMMdd date. Each
 * line gives a time of day in GMT, a device id and comma-separated call, attempt, action and extra
 * fields. decodeEvent parses each line into a PollingLogFileEvent, and readAll adds the file's
 * date to the time before passing the event on. init must receive a File before either read method
 * runs.
 */
package com.wellalin.pollingsystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;

public class PollingSystemTextLogFileReader implements PollingLogFileReader
{
	private File file;
	/**
	 * Parsed in GMT, so "00:00:01.500" gives 1500 ms past midnight.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	public PollingSystemTextLogFileReader() throws Exception
	{
		SimpleTimeZone tz = new SimpleTimeZone(0, "GMT+00:00");
		timeFormat.setTimeZone(tz);
	}
	
	
	public void init(Object info) throws Exception
	{
		this.file = (File)info;
	}

	public void readAll(LogFileReaderListener listener) throws Exception
	{
		BufferedReader reader = new BufferedReader(new FileReader(file));
		
		// extract the date from the file name
		long startDate = decodeDateFromLogfileName(this.file);
		
		try
		{
			while(reader.ready())
			{
				String line = reader.readLine();
				PollingLogFileEvent event = decodeEvent(line);
				if (event != null)
				{
					// startDate is midnight in the JVM default time zone. For example, file
					// 20200115.log with line time 01:00:00.000 gives startDate plus 3600000 ms.
					event.incrementTime(startDate);
					listener.eventRead(event);
				}
			}
		}
		finally
		{
			reader.close();
		}
	}
	
	private long decodeDateFromLogfileName(File logFile) throws Exception
	{
		String name = logFile.getName();
		// The date part ends at the first '_', or else at the first '.'. Both "20200115_a.log" and
		// "20200115.log" give "20200115"; a name with neither throws from substring(0, -1).
		int pos = name.indexOf('_');
		if (pos == -1)
			pos = name.indexOf('.');
		name = name.substring(0, pos);
		SimpleDateFormat sdf = simpleDateFormat("yyyyMMdd");
		return sdf.parse(name).getTime();
	}

	private SimpleDateFormat simpleDateFormat(String format)
	{
		return new SimpleDateFormat(format);
	}
	
	
	public void readOneStation(String stationId, LogFileReaderListener listener) throws Exception
	{
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				PollingLogFileEvent event = decodeEvent(line);
				// Matches the device id ignoring case. Times here stay as time of day only,
				// without the file date.
				if (event != null && event.getDeviceID().equalsIgnoreCase(stationId))
				{
					listener.eventRead(event);
				}
			}
		}
		finally
		{
			reader.close();
		}
	}
	
	
	private PollingLogFileEvent decodeEvent(String line)
	{
		try
		{
			// line layout: <time> <device id> <callId>,<attemptId>,<actionId>[,<otherInfo>]
			int pos1 = 0;
			int pos2 = line.indexOf(' ', pos1+1);
			long time = timeFormat.parse(line.substring(pos1, pos2)).getTime();
			
			pos1 = pos2+1;
			pos2 = line.indexOf(' ', pos1);
			String loggerId = line.substring(pos1, pos2);
			
			// The device id fills both the device and station ids, with logger id 0 and no
			// location.
			PollingLogFileEvent result = new PollingLogFileEvent(0L, loggerId, null, time);

			pos1 = pos2+1;
			pos2 = line.indexOf(',', pos1);
			result.callId = Integer.parseInt(line.substring(pos1, pos2));
			
			pos1 = pos2+1;
			pos2 = line.indexOf(',', pos1);
			result.attemptId = Integer.parseInt(line.substring(pos1, pos2));
			
			pos1 = pos2+1;
			pos2 = line.indexOf(',', pos1);
			// With no third comma, the rest of the line is the action; otherwise everything after
			// it, commas included, is otherInfo. For example, "12:00:00.000 17
			// 3,1,retrieved,a.dat,b" gives action "retrieved" and otherInfo "a.dat,b".
			if (pos2 == -1)
				result.actionId = line.substring(pos1);
			else
			{
				result.actionId = line.substring(pos1, pos2);
				result.otherInfo = line.substring(pos2+1);
			}
			
			return result;
		}
		catch(Exception ex)
		{
			// malformed lines are skipped
			return null;
		}
	}
}
