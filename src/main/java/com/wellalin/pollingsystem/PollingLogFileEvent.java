/*
 * Holds one polling log entry for a device. It records who (logger id, device and station ids,
 * location), when (a UTC time that incrementTime can shift) and what happened (call, attempt,
 * action text, extra info and returned files). The action is stored as raw text in actionId and
 * mapped to LogFileActivity only when asked. Text that is not recognised therefore yields unknown
 * instead of failing.
 */
package com.wellalin.pollingsystem;

import geocounts.traffic.formats.TimedObject;

public class PollingLogFileEvent implements TimedObject
{
	public int log_id;
	private long time;
	public long sessionId;
	
	public final long logger_id;
	private String _device_id, _station_id;
	
	public static enum LogFileActivity
	{
		connecting,
		
		files, // reported list of files
		retrieving,
		retrieved,
		
		completed,
		error,
		
		unknown;
		
		public static LogFileActivity fromString(String v)
		{
			if (v.equals("connecting"))
				return connecting;
			else if (v.equals("files"))
				return files;
			else if (v.equals("retrieving"))
				return retrieving;
			else if (v.equals("retrieved"))
				return retrieved;
			else if (v.equals("completed"))
				return completed;
			else if (v.equals("error"))
				return error;
			// Strings not listed, including ones that differ only in case, map to unknown. A null
			// argument throws NullPointerException at v.equals.
			return unknown;
		}
	}
	
	public PollingLogFileEvent(long logger_id, String device_id, String station_id, double[] latLng, long timeUTC)
	{
		this.logger_id = logger_id;
		this._device_id = device_id;
		this._station_id = station_id;
		// latLng stays {0, 0} when null is passed. Its values are copied into the final array.
		if (latLng != null)
		{
			this.latLng[0] = latLng[0];
			this.latLng[1] = latLng[1];
		}
		this.time = timeUTC;
	}
	
	public PollingLogFileEvent(long logger_id, String device_id, double[] latLng, long timeUTC)
	{
		// The station id defaults to the device id.
		this(logger_id, device_id, device_id, latLng, timeUTC);
	}
	
	public long getTime() 
	{
		return time;
	}

	/**
	 * The text log reader stores only a time of day and then adds the file's date through this
	 * method.
	 */
	public void incrementTime(long by)
	{
		time += by;
	}
	
	public String getDeviceID()		
	{
		return this._device_id;
	}
	
	public String getStationID()	
	{
		return this._station_id;
	}

	public void trimDeviceID()
	{
		if (this._device_id == null)
			return;
		// Strips leading zeros by parsing as an int, so "00123" becomes "123". Non-numeric text
		// throws NumberFormatException.
		this._device_id = Integer.toString(Integer.parseInt(_device_id));
	}

	
	public final double[] latLng = new double[2];
	
	public TrafficLoggerPollingSystemDownloadFile[] filesReturned;
	
	public int callId, attemptId;
	public String actionId, resourceId, otherInfo;
	
	public LogFileActivity getAction()
	{
		return LogFileActivity.fromString(this.actionId);
	}
	
	public String toString()
	{
		return this.getDeviceID() + " " + this.actionId + " " + this.log_id + " " + this.otherInfo;
	}
	
	
}
