/*
 * Filters a directory listing of realtime file names by an optional station ID and day. It counts
 * accepted and rejected names, adds up the bytes accepted, and keeps the distinct stations seen
 * and the distinct days accepted. The public accept parses each name and records its station
 * before any test, so stations() also counts stations whose files were rejected.
 */
package com.mibevia.tirtl;

import com.wellalin.traffic.codecs.tirtl.TirtlRealtimeFilename;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

class BZ2FileFilter implements FilenameFilter {

	public final String stationID;

	public BZ2FileFilter(String sid) { 
		stationID = sid;
	}
	/**
	 * A zero year in ymd[0] turns the day test off.
	 */
	public int[] ymd = new int[3];
	protected final int[] countInOut = new int[2];
	public final ArrayList<DateCode> datesCounted = new ArrayList<DateCode>();
	private final ArrayList<String> stationIDsCounted = new ArrayList<String>();

	protected int stations() { 
		return stationIDsCounted.size();
	}
	protected long size = 0;


	@Override
	public boolean accept(File dir, String name) {
		boolean result = false;
		try { 			
			result = accept(name);
		} catch (Exception ignore) { 		
		}
		// Names that fail to parse count as rejected in countInOut[1]; accepted names go to
		// countInOut[0].
		countInOut[result ? 0 : 1]++;

		if (result) { 
			File f = new File(dir, name);
			size += f.length();
		}
		
		return result;
	}
	private boolean accept(String name) {		
		TirtlRealtimeFilename fileName = new TirtlRealtimeFilename(name);
		if (!stationIDsCounted.contains(fileName.stationID)) stationIDsCounted.add(fileName.stationID);
		
		
		if (stationID != null) { 
        	if (!fileName.stationID.equalsIgnoreCase(stationID)) return false;
		}	 				
		
		if (ymd[0] != 0) { 
			if (fileName.dateTime.year != ymd[0]) return false;			
			if (fileName.dateTime.month != ymd[1]) return false;
			if (fileName.dateTime.day != ymd[2]) return false;
		}
				
		DateCode dateCode = new DateCode(fileName.dateTime);
		if (!datesCounted.contains(dateCode)) datesCounted.add(dateCode);		
		return true;
	}

}
