/*
 * Declares client-scoped storage of polling log events. Events are written under a batch ID and
 * loaded through the LogFileReaderListener that newLoader returns. Recent or dated events can be
 * read, days with data found for a logger and time range, and events deleted by batch or logger.
 * getEventsByDate delivers its results by calling back into the supplied listener instead of
 * returning them.
 */
package com.wellalin.pollingsystem.db;

import com.wellalin.pollingsystem.LogFileReaderListener;
import com.wellalin.pollingsystem.PollingLogFileEvent;

import java.util.Collection;
import java.util.List;

public interface PsPollingActivity
{
	public DaysWithData.DaysWithDataList getDaysWithData(String clientID,long loggerID,long startTime,long endTime) throws Exception;
	public int deleteByBatchID(String clientID,int batchID) throws Exception;
	public long getLastActionTime(String clientID) throws Exception;
	public List<PollingLogFileEvent> getMostRecentEvents(String clientID,Collection<LoggerRec> loggers,int numPerLogger,int offsetInd) throws Exception;
	public void getEventsByDate(String clientID,String logger,int[] date,int[] datedays,boolean ascending,LogFileReaderListener caller) throws Exception;
	public void deleteEventsByLoggerID(String clientID,long loggerID) throws Exception;
	public LogFileReaderListener newLoader(String clientID,int startingBatchID) throws Exception;
	public int logEvent(String clientID,int batchID,PollingLogFileEvent log) throws Exception;
}
