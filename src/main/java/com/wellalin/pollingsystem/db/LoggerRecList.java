/*
 * A list of logger records with lookups by logger id and by station id; each lookup scans the
 * whole list.
 */
package com.wellalin.pollingsystem.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LoggerRecList extends ArrayList<LoggerRec> {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns the first match, or null when there is none; any duplicates after the first match
	 * are never reached.
	 */
	public LoggerRec getFromLoggerID(long logger_id) {
		for (LoggerRec lr : this) {
			if (lr.getPrimaryKey() == logger_id) {
				return lr;
			}			
		}
		return null;
	}

	public boolean containsLoggerID(long logger_id) {
		return getFromLoggerID(logger_id) != null;
	}

	public LoggerRecList getFromStationID(String stationID) {
		LoggerRecList result = new LoggerRecList();
		for (LoggerRec lr : this) {
			// stationID must not be null, since equals is called on it; records with a null
			// site_ownerid are skipped.
			if (stationID.equals(lr.site_ownerid)) {
				result.add(lr);
			}			
		}
		return result;
	}

	/**
	 * When ids repeat, the later record replaces the earlier one in the map.
	 */
	public Map<Long, LoggerRec> asMap() {
		HashMap<Long,LoggerRec> result = new HashMap<>();
		for (LoggerRec l : this) {
			result.put(l.getPrimaryKey(), l);
		}
		return result;	
	}

	public void sortByField(LoggerRecFieldEnum f) {
		Collections.sort(this, f);
	}
}
