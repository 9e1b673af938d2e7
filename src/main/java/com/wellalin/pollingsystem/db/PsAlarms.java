/*
 * Declares alarm storage operations, each scoped by a client ID. Alarms can be looked up by type,
 * by object or by case number, and single alarms are added, updated, cleared, snoozed and
 * unsnoozed by alarm ID; every method declares Exception.
 */
package com.wellalin.pollingsystem.db;

import java.util.List;

public interface PsAlarms {

	List<AlarmRec> getAlarms(
			String clientID,
			AlarmTypeEnum alarmType,
			boolean includeCleared,
			boolean includeSnoozed) throws Exception;

	List<AlarmRec> getAlarms(String clientID, long obj_id) throws Exception;

	public List<AlarmRec> getAlarmsByCaseNumber(String clientID, String caseNumber) throws Exception;

	public long addAlarm(String clientID, AlarmRec rec) throws Exception;

	public boolean updateAlarm(String clientID, AlarmRec rec) throws Exception;

	public boolean clearAlarm(String clientID, long alarmID) throws Exception;

	/**
	 * Same as the other clearAlarm but also passes an int reason code.
	 */
	public boolean clearAlarm(String clientID, long alarmID, int reason) throws Exception;

	public boolean snooze(String clientID, long alarmID, int minutes) throws Exception;

	public boolean unsnooze(String clientID, long alarmID) throws Exception;

	public AlarmRec getAlarm(String clientID, long alarmID) throws Exception;
	
}
