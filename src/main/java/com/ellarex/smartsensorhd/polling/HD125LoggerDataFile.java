/*
 * Holds the interval data downloaded from one sensor, together with the metadata that
 * TrafficLoggerDataFile needs. The metadata is a file name built from the station ID and start
 * date, with the serial number's hash as its file ID. Records go into the nested
 * DownloadDataStructure through add, grouped by timestamp and then by lane. Readers then walk them
 * in sorted order through getTimes, getLanes and getRec. periodMins and getDirectionOfTravel
 * derive reporting values from that store and from the orientation letter.
 */
package com.ellarex.smartsensorhd.polling;

import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.ellarex.smartsensorhd.polling.msg.M072;

import geocounts.traffic.formats.RawTrafficDataFilename;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class HD125LoggerDataFile implements TrafficLoggerDataFile
{
	/**
	 * Maps each timestamp in milliseconds to a map of lane to record, and also keeps the set of
	 * lanes seen and the earliest and latest timestamps.
	 */
	public static class DownloadDataStructure
	{
		/**
		 * Records are kept only for lanes numbered 0 up to numLanes - 1.
		 */
		private final int numLanes;
		private final HashSet<Integer> lanes;
		private final HashMap<Long, HashMap<Integer, M072.M072Data>> data;
		/**
		 * Index 0 holds the earliest time added and index 1 the latest. Both stay at their MAX/MIN
		 * starting values until the first record is added, and the first add sets both.
		 */
		public final long [] firstLast;
	
		public DownloadDataStructure(int numLanes)
		{
			this.numLanes = numLanes;
			this.lanes = new HashSet<>();
			this.data = new HashMap<>();
			
			this.firstLast = new long [] {Long.MAX_VALUE, Long.MIN_VALUE};
		}
		
		public boolean hasData()
		{
			return lanes.size() > 0;
		}
		
		/**
		 * Looks only at the record for the earliest time in the lowest lane. The store must not be
		 * empty, since get(0) on an empty list throws, and that lane must have a record at that
		 * time.
		 */
		public boolean hasSpeedData()
		{
			return data.get(getTimes().get(0)).get(getLanes().get(0)).speedBins != null;
		}
		
		public void add(M072.M072Data rec)
		{
			// With 4 active lanes, a record for lane 4 or higher is dropped silently.
			if(rec.lane < numLanes)
			{
				lanes.add(rec.lane);
				
				long dateTime = rec.dateTime.getTimeInMillis();
				if(dateTime < firstLast[0]) {firstLast[0] = dateTime;}
				if(dateTime > firstLast[1]) {firstLast[1] = dateTime;}
				
				HashMap<Integer, M072.M072Data> lanesByTimeInc = data.get(dateTime);
				if(lanesByTimeInc == null)
				{
					lanesByTimeInc = new HashMap<>();
					data.put(dateTime, lanesByTimeInc);
				}
				
				// If a record already exists for the same time and lane, the later record replaces
				// it.
				M072.M072Data recInLane = lanesByTimeInc.get(rec.lane);
				//dups
				if(recInLane == null) {lanesByTimeInc.put(rec.lane, rec);}
				else
				{
					lanesByTimeInc.put(rec.lane, rec); 
				}
			}
		}
		
		/**
		 * Builds a new sorted copy on each call, so callers can get times in ascending order and
		 * change the list without touching the store.
		 */
		public List<Long> getTimes()
		{
			ArrayList<Long> result = new ArrayList<>();
			for(Long time : data.keySet())
				result.add(time);
			Collections.sort(result);
			return result;
		}
		
		public List<Integer> getLanes()
		{
			ArrayList<Integer> result = new ArrayList<>();
			for(Integer lane : lanes)
				result.add(lane);
			Collections.sort(result);
			return result;
		}
		
		/**
		 * Returns null when the time is unknown or when that lane has no record at that time.
		 */
		public M072.M072Data getRec(long time, int lane)
		{
			HashMap<Integer, M072.M072Data> laneData = data.get(time);
			if(laneData == null) {return null;}
			return laneData.get(lane);
		}
	}

	private final int sensorID;
	private final DownloadDataStructure data;
	private final List<Integer> lanes;
	private final RawTrafficDataFilename fileName;
	private final String serialNumber;
	private final char sensorOrientation;
	
	public HD125LoggerDataFile(String stationID, int sensorID, String sn, char sensorOrientation, List<Integer> activeLanes, GregorianCalendar startDate)
	{
		// The store's lane limit is the number of active lanes, not the largest lane number.
		this.data = new DownloadDataStructure(activeLanes.size());
		this.lanes = new ArrayList<>();
		this.fileName = new RawTrafficDataFilename();
		this.fileName.setStationID(stationID);
		this.fileName.setStartDate(startDate);
		// The serial number must be non-null, because its hash code becomes the file ID.
		this.fileName.fileID = sn.hashCode();
		this.sensorID = sensorID;
		this.serialNumber = sn;
		this.sensorOrientation = sensorOrientation;
		
		for(Integer lane : activeLanes)
		{
			lanes.add(lane);
		}
	}
	
	@Override
	public String getName()
	{
		return fileName.toString();
	}

	@Override
	public long getFirstDate()
	{
		return fileName.getTime();
	}

	@Override
	public  long size()
	{
		return -1;
	}

	@Override
	public int numberOfRecords()
	{
		return -1;
	}

	@Override
	public String getFileType()
	{
		return "txt";
	}

	@Override
	public int numberOfLandedFiles()
	{
		return 1;
	}
	
	public int getSensorID()
	{
		return sensorID;
	}
	
	public List<Integer> getLanes()
	{
		return lanes;
	}
	
	public DownloadDataStructure getData()
	{
		return data;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}
	
	public String getStationID()
	{
		return fileName.getStationID();
	}
	
	/**
	 * Takes the gap between the two earliest timestamps as the reporting interval. For example,
	 * 900000 ms between them gives 15 minutes. With fewer than two timestamps it falls back to 60,
	 * and a partial minute is truncated.
	 */
	public int periodMins()
	{
		List<Long> periods = data.getTimes();
		if(periods.size() < 2) {return 60;}
		long mins = (periods.get(1) - periods.get(0)) / (60 * 1000);
		return (int) mins;
	}
	
	public int getDirectionOfTravel()
	{
		/*
		0 - Unknown
		1 - Eastbound
		2 - Northeastbound
		3 - Northbound
		4 - Northwestbound
		5 - Westbound
		6 - Southwestbound
		7 - Southbound
		8 - Southeastbound
		*/
		
		switch(sensorOrientation)
		{
			// Only the four compass letters give a direction. Any other orientation gives 0, which
			// means Unknown.
			case 'E': return 1;
			case 'N': return 3;
			case 'S': return 7;
			case 'W': return 5;
			default: return 0;
		}
	}
	

	
	public char getSensorOrientation()
	{
		return this.sensorOrientation;
	}
	
	/**
	 * Returns the sensor ID, the same value as getSensorID.
	 */
	public final int destID()
	{
		return sensorID;
	}
}
