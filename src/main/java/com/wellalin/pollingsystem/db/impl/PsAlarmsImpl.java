/*
 * Reads and writes a client's alarm rows through pooled JDBC connections. Each public method takes
 * a connection from createConn and returns it through release in a finally block. Statements come
 * from numbered SQL texts fetched with getSQL. Every row that is read passes through setRec, which
 * maps columns by position into an AlarmRec. addAlarm runs doGetAlarm and then either
 * incrementAlarm or doAddAlarmRec on one shared connection, so a repeat of the same type and
 * logger raises the existing row's repetition instead of inserting a new row.
 */
package com.wellalin.pollingsystem.db.impl;

import com.wellalin.pollingsystem.db.AlarmRec;
import com.wellalin.pollingsystem.db.AlarmTypeEnum;
import com.wellalin.pollingsystem.db.PsAlarms;
import com.wellalin.pollingsystem.db.PsPollingFactory;
import com.wellalin.pollingsystem.db.STANDARD_SEQUENCE;
import com.vaultagemedia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class PsAlarmsImpl extends PsPollingDBImpl implements PsAlarms {

	
	public PsAlarmsImpl(PsPollingFactory psFactory) {
		super(psFactory);
	}


	/**
	 * Picks query 80 with or without the type filter and binds the client id. When filtering, it
	 * also binds the type code as the second parameter. Snooze filtering happens in Java after the
	 * query: a row is kept only if its snooze state matches a flag that is set, so both flags
	 * false yields an empty list. Only this reader fills device_id and pg_id.
	 */
	@Override
	public List<AlarmRec> getAlarms(String clientID, AlarmTypeEnum filterByType, 
			boolean getNotSnoozed, boolean getSnoozed) throws Exception {
		
		ArrayList<AlarmRec> result = new ArrayList<AlarmRec>();
		
		PooledConnection c = createConn();
		PreparedStatement ps=null; ResultSet rs=null;
		
		try {
			
			String sql = null;
			if (filterByType != null) {
				sql = getSQL().get80WithTypeFilter();
				
			} else {
				sql = getSQL().get(80);
			}
			
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			if (filterByType != null) {
				ps.setInt(2, filterByType.getCode());
			}
			
			rs = ps.executeQuery();
			while (rs.next()) {
				AlarmRec rec = new AlarmRec();
				setRec(rs, rec, true);
				if ((getNotSnoozed && !rec.isSnoozed()) || (getSnoozed && rec.isSnoozed())) {
					result.add(rec);
				}
			}
		} finally {
			super.release(c, ps, rs);
		}
		
		return result;
	}

	
	
	/**
	 * Binds client then logger id and converts every returned row, giving an empty list when none
	 * match.
	 */
	@Override
	public List<AlarmRec> getAlarms(String clientID, long logger_id) throws Exception {
		
		PooledConnection c = createConn();
		PreparedStatement ps=null; ResultSet rs=null;
		
		try {
			
			String sql = getSQL().get(89); //getAlarmsByLoggerID
			
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			ps.setLong(2, logger_id);

			rs = ps.executeQuery();
			
			return convertRS(rs);
		} finally {
			super.release(c, ps, rs);
		}
	}
	
	
	/**
	 * Same pattern as the logger lookup, with the owner case number as the second parameter.
	 */
	@Override
	public List<AlarmRec> getAlarmsByCaseNumber(String clientID, String ownercasenum) throws Exception {
		
		PooledConnection c = createConn();
		PreparedStatement ps=null; ResultSet rs=null;
		
		try {
			
			String sql = getSQL().get(90); //getAlarmsByownercasenum
			
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			ps.setString(2, ownercasenum);

			rs = ps.executeQuery();
			
			return convertRS(rs);
		} finally {
			super.release(c, ps, rs);
		}
	}
	
	/**
	 * Reads each row without the trailing device_id and pg_id columns, so queries fed here need
	 * not select them.
	 */
	private List<AlarmRec> convertRS(ResultSet rs) throws SQLException {
		ArrayList<AlarmRec> result = new ArrayList<AlarmRec>();
		while (rs.next()) {
			AlarmRec rec = new AlarmRec();
			setRec(rs, rec, false);
			result.add(rec);
		}
		return result;
	}
	
	
	/**
	 * Maps columns strictly by position: client id, recid, created, last, repetition, type,
	 * logger, details, snooze-until and owner case number, then optionally device id and pg id.
	 * Every query feeding this method must select columns in this order.
	 */
	private void setRec(ResultSet rs, AlarmRec result, boolean addLast2Fields) throws SQLException {
		int i = 1;
		result.client_id = rs.getString(i++);
		result.setID(rs.getInt(i++));//recid
		// Arguments evaluate left to right, so column 3 becomes the created time and column 4 the
		// last time.
		result.setTime(rs.getTimestamp(i++).getTime(), rs.getTimestamp(i++).getTime()); //createdTime, lastTime
		result.repetition = rs.getInt(i++);
		result.alarmTypeID = rs.getInt(i++);
		result.logger_id = rs.getInt(i++);
		result.details = rs.getString(i++);
		
		Timestamp ts = rs.getTimestamp(i++); //snoozeUntil
		if (ts != null) {
			result.snoozeUntil = ts.getTime();
		}
		result.ownercasenum = rs.getString(i++);
		
		if (addLast2Fields) {
			result.device_id = rs.getString(i++); //device_id
			result.pg_id = rs.getInt(i++);
		}
	}


	/**
	 * Runs on the caller's connection and passes null to release, so that connection stays open
	 * for addAlarm's next step. Only the first matching row is used, and the method returns null
	 * when none match.
	 */
	private AlarmRec doGetAlarm(PooledConnection c, String clientID, 
			int alarmTypeID, long logger_id) throws Exception {
		
		PreparedStatement ps=null; ResultSet rs=null;
		
		try {
			ps = c.prepareStatement(getSQL().get(84)); //getAlarmsByTypeClientLoggers
			ps.setString(1, clientID);
			ps.setInt(2, alarmTypeID);
			ps.setLong(3, logger_id);
			
			rs = ps.executeQuery();
			if (rs.next()) {
				AlarmRec rec = new AlarmRec();
				setRec(rs, rec, false);
				return rec;
			}
			
		} finally {
			super.release(null, ps, rs);
		}
		
		return null;
	}


	/**
	 * Adds or Increments this alarm
	 * @param clientID
	 * @param rec
	 * @return alarmID primarykey for this alarm rec
	 * @throws Exception
	 */
	@Override
	public long addAlarm(String clientID, AlarmRec rec) throws Exception {
		
		long result=0;
		PooledConnection c = createConn();
		
		try {
			
			AlarmRec existing = doGetAlarm(c, clientID, rec.alarmTypeID, rec.logger_id);
			if (existing != null) {
				//already exists, increment the repetition
				incrementAlarm(c, clientID, existing.getPrimaryKey());
				result = existing.getPrimaryKey();
				
			} else { //add
				
				result = doAddAlarmRec(c, clientID, rec);
			}
			
		} finally {
			super.release(c, null, null);
		}
		
		return (int)result;
	}
	
	
	/**
	 * Offsets the current time by whole minutes, e.g. 5 gives now plus 300000 ms and 0 gives now.
	 */
	private Timestamp newTimestamp(int minutes) {
		return new Timestamp(System.currentTimeMillis() + (minutes*60*1000));
	}
	
	
	private long doAddAlarmRec(PooledConnection c, String clientID, AlarmRec rec) 
			throws Exception {
		
		PreparedStatement ps=null;
		
		try {
			// The key is taken from the seq_alarmid sequence before the insert, so it can be
			// returned without reading the row back.
			long almid = c.GEN_ID(STANDARD_SEQUENCE.seq_alarmid.name(), 1);
			
			ps = c.prepareStatement(getSQL().get(82));//addAlarm
			
			ps.setString(1, clientID);
			ps.setLong(2, almid);
			super.setDate(ps, 3, rec.getCreatedTime());
			super.setDate(ps, 4, rec.getLastTime());
			ps.setInt(5, rec.repetition);
			ps.setInt(6, rec.alarmTypeID);
			ps.setLong(7, rec.logger_id);
			ps.setString(8, rec.details);
			// A new alarm's snooze-until is set to the insert time rather than left null.
			ps.setTimestamp(9, newTimestamp(0)); //snoozeuntil
			ps.setString(10, rec.ownercasenum);

			ps.executeUpdate();
			
			return almid;
			
		} finally {
			super.release(null, ps, null);
		}
	}
	
	
	/**
	 * addAlarm ignores this update count and returns the existing key either way.
	 */
	private int incrementAlarm(PooledConnection c, String clientID, long alarmID)
			throws Exception {
		
		PreparedStatement ps=null; 
		
		try {
			ps = c.prepareStatement(getSQL().get(83)); //incrementAlarm
			ps.setString(1, clientID);
			ps.setLong(2, alarmID);
			
			return ps.executeUpdate();
			
		} finally {
			super.release(null, ps, null);
		}
	}
	
	
	/**
	 * Rewrites type, logger, details and owner case number of the row matched by client and
	 * primary key. Repetition, times and snooze state are left alone. Returns false when no row
	 * matched.
	 */
	@Override
	public boolean updateAlarm(String clientID, AlarmRec rec) throws Exception {
		
		PooledConnection c = createConn();
		PreparedStatement ps=null; 
		
		try {
			ps = c.prepareStatement(getSQL().get(88)); //updateAlarm
			int fieldID = 1;
			ps.setInt(fieldID++, rec.alarmTypeID);
			ps.setLong(fieldID++, rec.logger_id);
			ps.setString(fieldID++, rec.details);
			ps.setString(fieldID++, rec.ownercasenum);
			ps.setString(fieldID++, clientID);
			ps.setLong(fieldID++, rec.getPrimaryKey());
			
			int recsAffected = ps.executeUpdate();
			return recsAffected > 0;
			
		} finally {
			super.release(c, ps, null);
		}
	}

	
	
	@Override
	public boolean clearAlarm(String clientID, long alarmID) throws Exception {
		
		PooledConnection c = createConn();
		PreparedStatement ps=null; 
		
		try {
			ps = c.prepareStatement(getSQL().get(81)); //clearAlarm
			ps.setString(1, clientID);
			ps.setLong(2, alarmID);
			
			int recsAffected = ps.executeUpdate();
			return recsAffected > 0;
			
		} finally {
			super.release(c, ps, null);
		}
	}


	/**
	 * The type is bound second and the logger third, the reverse of this method's parameter order.
	 */
	@Override
	public boolean clearAlarm(String clientID, long logger_id, int alarmTypeID) throws Exception {
		
		PooledConnection c = createConn();
		PreparedStatement ps=null; 
		
		try {
			ps = c.prepareStatement(getSQL().get(85)); //clearAlarmByTypeClientLoggers
			ps.setString(1, clientID);
			ps.setInt(2, alarmTypeID);
			ps.setLong(3, logger_id);
			
			int recsAffected = ps.executeUpdate();
			return recsAffected > 0;
			
		} finally {
			super.release(c, ps, null);
		}	
	}

	
	
	/**
	 * unsnooze reuses query 86 with a null time instead of a future one.
	 */
	@Override
	public boolean snooze(String clientID, long alarmID, int minutes) throws Exception {
		
		PooledConnection c = createConn();
		PreparedStatement ps=null; 
		
		try {
			
			ps = c.prepareStatement(getSQL().get(86)); //snoozeTime
			ps.setTimestamp(1, newTimestamp(minutes));
			ps.setString(2, clientID);
			ps.setLong(3, alarmID);
			
			int recsAffected = ps.executeUpdate();
			return recsAffected > 0;
			
		} finally {
			super.release(c, ps, null);
		}
	}


	@Override
	public boolean unsnooze(String clientID, long alarmID) throws Exception {
		
		PooledConnection c = createConn();
		PreparedStatement ps=null; 
		
		try {
			
			ps = c.prepareStatement(getSQL().get(86)); //snoozeTime
			ps.setTimestamp(1, null);
			ps.setString(2, clientID);
			ps.setLong(3, alarmID);
			
			int recsAffected = ps.executeUpdate();
			return recsAffected > 0;
			
		} finally {
			super.release(c, ps, null);
		}
	}
	
	
	/**
	 * When no row is found, the statement and connection are released first and then
	 * throwRecordNotFound runs. The final null is reached only if that call returns normally.
	 */
	@Override
	public AlarmRec getAlarm(String clientID, long alarmID) throws Exception {
		
		PooledConnection c = createConn();
		PreparedStatement ps=null; ResultSet rs=null;
		
		try {
			
			String sql = getSQL().get(87); //get alarm
			
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			ps.setLong(2, alarmID);

			rs = ps.executeQuery();
			if (rs.next()) {
				AlarmRec result = new AlarmRec();
				setRec(rs, result, false);
				return result;
			}
		} finally {
			super.release(c, ps, rs);
		}
		
		super.throwRecordNotFound("alarms", "recid", alarmID);
		
		return null;
	}

	
}
