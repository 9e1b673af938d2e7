/*
 * Collects distinct logger IDs into a map of logger ID to device ID and into comma-separated text
 * for embedding in SQL. Adding 5, 7 and 5 gives the text "5, 7" and two map entries. addLoggerIDs
 * maps each new ID to a null device, and hasData turns true after the first ID.
 */
package com.wellalin.pollingsystem.db.impl;

import com.wellalin.pollingsystem.db.LoggerRec;

import java.util.HashMap;
import java.util.Map;

public class ToLoggerIDs {

	public final Map<Long, String> loggerID_device_ID = new HashMap<Long, String>();
	private final StringBuilder sb = new StringBuilder();
	
	public void addLoggerRecs (Iterable<LoggerRec> loggers){
		 for(LoggerRec logger : loggers){
			 // An ID seen before is skipped, so the first device ID recorded for a logger is kept.
			 if (loggerID_device_ID.containsKey(logger.logger_id) == false){
				 if (sb.length() > 0) sb.append(", ");
				 sb.append(logger.logger_id); 
				 loggerID_device_ID.put(logger.logger_id, logger.device_id);
			 }
		 }
	}
	
	public void addLoggerIDs (Iterable<Long> loggerIDs){
		 for(Long logger_id : loggerIDs){
			 if (loggerID_device_ID.containsKey(logger_id) == false){
				 if (sb.length() > 0) sb.append(", ");
				 sb.append(logger_id); 
				 loggerID_device_ID.put(logger_id, null);
			 }
		 }
	}
	
	public boolean hasData(){
		 return sb.length() > 0;
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
