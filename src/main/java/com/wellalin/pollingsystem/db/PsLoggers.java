/*
 * Declares client-scoped persistence for loggers and the polling schedule groups they belong to.
 * Loggers can be added, updated, deleted and searched, and their priority, status, coordinates,
 * station layout and auto-poll action can be set. Schedule groups can be managed, and centroids
 * computed for a client or for one group. PsPollingFactory constructs the implementation in init
 * and exposes it as psLoggers.
 */
package com.wellalin.pollingsystem.db;

import geocounts.traffic.formats.LatLongCoordinate;
import geocounts.traffic.formats.RawTrafficDataStation;

import java.util.List;
import java.util.Map;

public interface PsLoggers
{
	public long getLoggerID_Int(String clientID,boolean createIfNeeded,String gcStationID) throws Exception;
	public List<ScheduleGroup> getPollingSchedGroups(String clientID) throws Exception;
	/**
	 * Field-by-field overload of addLogger; the LoggerRec overload takes no separate client ID,
	 * and both return a long.
	 */
	public long addLogger(String clientID,long schedGroupID,String name,LoggerRec.ConnectionTypeEnum connectionType,EnumAutoPollAction autoPollAction,
		String ipAddress,String deviceID,String stationID,double longitude,double latitude) throws Exception;
	public long addLogger(LoggerRec logger) throws Exception;
	public int deleteLogger(String clientID,long loggerID) throws Exception;
	public void updateLogger(LoggerRec logger) throws Exception;
	/**
	 * The key and value are paired: the value is passed as a plain Object, so its type must suit
	 * the chosen PsLoggersSearchKey.
	 */
	public LoggerRecList getLoggersByGroup(String clientID,PsLoggersSearchKey key,Object value,boolean newSearch) throws Exception;
	public LoggerRecList getLoggersByGroup(String clientID,PsLoggersSearchKey key,Object value,boolean newSearch,LastStatus lastStatus) throws Exception;
	public void pollNow(String clientID,String loggerName) throws Exception;
	public void setLoggerCoordinates(String clientID,long loggerID,double longitude,double latitude) throws Exception;
	/**
	 * Uses the single-record PsLoggerSearchKey, whereas the list searches take PsLoggersSearchKey.
	 */
	public LoggerRec getLoggerBy(String clientID,PsLoggerSearchKey searchType,Object searchValue) throws Exception;
	/**
	 * Sets priority by logger name, while setPriority does the same by numeric logger ID.
	 */
	public void updateLoggerPriority(String clientID,String loggername,LoggerPriorityEnum priority) throws Exception;
	public void setPriority(String clientID,long loggerID,LoggerPriorityEnum priority) throws Exception;
	public void updateLoggerStationLayout(String clientID,long loggerID,RawTrafficDataStation station) throws Exception;
	public void updateLoggerAutoPollAction(String clientID,long loggerID,EnumAutoPollAction val) throws Exception;
	public void updateLoggerStatus(String clientID,long loggerID,EnumLoggerStatus status,String msg) throws Exception;
	public void updateLoggerDataRating(String clientID,long loggerID,String json) throws Exception;
	public void setActive(String clientID,long loggerID,boolean active) throws Exception;
	public long addPollingSchedGroup(String clientID,String name,String schedule,long startScheduleTime) throws Exception;
	public void updateScheduleGroup(String clientID,ScheduleGroup group) throws Exception;
	public Map<Integer, Integer> getCountOfLoggersByGroup(String clientID) throws Exception;
	public ScheduleGroup getPollingSchedGroupByName(String clientID,String groupName) throws Exception;
	public ScheduleGroup getPollingSchedGroup(String clientID,long pollingID) throws Exception;
	public LatLongCoordinate getCentroid(String clientID) throws Exception;
	public LatLongCoordinate getCentroid(String clientID,long groupID) throws Exception;
}
