/*
 * Stores and queries logger activity events using numbered statements from the factory's SQL set,
 * and orders every query by entry_date and call_id. Read methods turn result rows into
 * PollingLogFileEvent objects through toEvent, then either return them or hand them one at a time
 * to a LogFileReaderListener. Writing goes the other way: newLoader opens a connection and
 * prepares the insert, and the returned DBLogFileLoader converts each event it receives into a
 * Polling_Activity row and binds it through execLogEntry. The loader holds the connection and
 * statement until its close is called.
 */
package com.wellalin.pollingsystem.db.impl;

import com.wellalin.pollingsystem.LogFileReaderListener;
import com.wellalin.pollingsystem.PollingLogFileEvent;
import com.wellalin.pollingsystem.db.DaysWithData;
import com.wellalin.pollingsystem.db.LoggerRec;
import com.wellalin.pollingsystem.db.Polling_Activity;
import com.wellalin.pollingsystem.db.PsPollingActivity;
import com.wellalin.pollingsystem.db.PsPollingFactory;
import com.wellalin.pollingsystem.db.STANDARD_SEQUENCE;
import com.vaultagemedia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class PsPollingActivityImpl extends PsPollingDBImpl implements PsPollingActivity {

	public PsPollingActivityImpl(PsPollingFactory pf) {
		super(pf);
	}

	/**
	 * True sorts ascending and false descending; call_id breaks ties between equal entry_date
	 * values in the same direction.
	 */
	private String addOrderByDateClause(boolean asc_desc){
		StringBuilder result = new StringBuilder(" ORDER BY entry_date ");
		result.append(asc_desc ? "ASC" : "DESC");
		result.append(", call_id ");
		result.append(asc_desc ? "ASC" : "DESC");
		return result.toString();
	}
	
	/**
	 * Lists the UTC days on which the logger has a retrieved event between from and to. Rows
	 * arrive in ascending time order, so the first retrieved event of each day wins. For an event
	 * at 15:30 UTC, daysWithData holds that day's midnight UTC and daysTWithData holds the 15:30
	 * instant; the contains check skips later events on the same day. A row whose action text
	 * names no LogFileActivity constant makes valueOf throw and is skipped.
	 */
	@Override
	public DaysWithData.DaysWithDataList getDaysWithData(String clientID, long loggerID, long from, long to) throws Exception {
		DaysWithData.DaysWithDataList result = new DaysWithData.DaysWithDataList();
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = c.prepareStatement(super.getSQL().get(3) + addOrderByDateClause(true));
			ps.setLong(1, loggerID);
			setDate(ps, 2, from);
			setDate(ps, 3, to);
			rs = ps.executeQuery();
			while(rs.next()){
				GregorianCalendar gc = newCalendar();
				PollingLogFileEvent.LogFileActivity activity = null;
				try{
					activity = PollingLogFileEvent.LogFileActivity.valueOf(rs.getString(2));
					if (activity == PollingLogFileEvent.LogFileActivity.retrieved){
						gc.setTimeInMillis(rs.getTimestamp(4).getTime());
						GregorianCalendar thisDate = super.newGregorianCalendar(gc.get(GregorianCalendar.YEAR), gc.get(GregorianCalendar.MONTH), gc.get(GregorianCalendar.DATE));
						if (result.contains(thisDate.getTimeInMillis()) == false){
							DaysWithData dwd = new DaysWithData();
							dwd.daysWithData = thisDate.getTimeInMillis();
							dwd.daysTWithData = gc.getTimeInMillis();
							result.add(dwd);
						}
					}
				} catch(IllegalArgumentException e){}
			}
		} finally {
			super.release(c, ps, rs);
		}
		return result;
	}

	/**
	 * Streams events between two calendar days to the callback, for one device when deviceID is
	 * given and otherwise for the whole client. Each day array is {year, month, day}, with month
	 * as the zero-based Calendar field, and is built at midnight UTC; a null to_y_m_d means the
	 * current time.
	 */
	@Override
	public void getEventsByDate(String clientID, String deviceID, int[] from_y_m_d, int[] to_y_m_d, boolean order, LogFileReaderListener callback) throws Exception {
		long loggerID = -1;
		if (deviceID != null){
			loggerID = super.psF.psLoggers.getLoggerID_Int(clientID, false, deviceID); 
		}
		GregorianCalendar
			from = super.newGregorianCalendar(from_y_m_d[0], from_y_m_d[1], from_y_m_d[2]),
			to = (to_y_m_d != null) ? super.newGregorianCalendar(to_y_m_d[0], to_y_m_d[1], to_y_m_d[2]) : super.newCalendar();
		// Moves the upper bound one day later so that events during the to day itself fall before
		// it.
		to.add(GregorianCalendar.DATE, 1);
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			if (deviceID != null){
				String sql = super.getSQL().get(3) + addOrderByDateClause(order);
				ps = c.prepareStatement(sql);
				ps.setLong(1, loggerID);
				c.setDate(ps, 2, from.getTime());
				c.setDate(ps, 3, to.getTime());
			} else {
				String sql = super.getSQL().get(11) + addOrderByDateClause(order);
				ps = c.prepareStatement(sql);
				ps.setString(1, clientID);
				c.setDate(ps, 2, from.getTime());
				c.setDate(ps, 3, to.getTime());
			}
		 	rs = ps.executeQuery();
			while(rs.next()){
				// Without a deviceID the client-wide query gives each event's device ID in column 11.
				PollingLogFileEvent event = toEvent(rs, deviceID);
				callback.eventRead(event);
			}
			callback.close();
		} finally {
			super.release(c, ps, rs);
		}
	}
	
	/**
	 * Feeds every event of one batch to the callback in ascending time order. The device ID comes
	 * from column 11 because no deviceID is passed to toEvent.
	 */
	public void getEventsByBatchID(String clientID, int batchID, LogFileReaderListener callback) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = c.prepareStatement(super.getSQL().get(10) + addOrderByDateClause(true));
			ps.setString(1, clientID);
			ps.setInt(2, batchID);
		 	rs = ps.executeQuery();
			while(rs.next()){
				callback.eventRead(toEvent(rs, null));
			}
		} finally {
			super.release(c, ps, rs);
		}
	}
	
	@Override
	public void deleteEventsByLoggerID(String clientID, long logger_id) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		try{
			ps = c.prepareStatement(super.getSQL().get(7));
			int fieldid = 1;
			ps.setLong(fieldid++, logger_id);
			ps.executeUpdate();
		} finally {
			super.release(c, ps, null);
		}
	}
	
	/**
	 * Maps the fixed column layout of the activity queries: 1 log id, 2 action, 4 time, 5 other
	 * info, 7 session, 8 call, 9 attempt, 10 logger id and 11 device id, which is read only when
	 * no device ID is supplied.
	 */
	private PollingLogFileEvent toEvent(ResultSet rs, String useThisDeviceIDIfNotNull) throws Exception {
		long timeUTC = rs.getTimestamp(4).getTime();
		int loggerId = rs.getInt(10);
		String device_id = null;
		if (useThisDeviceIDIfNotNull == null){
			device_id = rs.getString(11);
		} else device_id = useThisDeviceIDIfNotNull;
		PollingLogFileEvent event = new PollingLogFileEvent(loggerId, device_id, null, timeUTC);
		event.log_id = rs.getInt(1);
		event.actionId = rs.getString(2);
		event.otherInfo = rs.getString(5);
		event.sessionId = rs.getInt(7);
		event.callId = rs.getInt(8);
		event.attemptId = rs.getInt(9);
		return event; 
	}
	
	/**
	 * A negative batchID draws a new ID from seq_batchid. The connection and the prepared insert
	 * pass to the returned loader, and the caller must call its close to release them; if
	 * preparing fails, the connection is released here before the exception is rethrown.
	 */
	@Override
	public LogFileReaderListener newLoader(String clientID, int batchID) throws Exception {
		PooledConnection c = createConn();
		if (batchID < 0){
			batchID = (int)c.GEN_ID(STANDARD_SEQUENCE.seq_batchid.name(), 1);
		}
		PreparedStatement ps = null;
		try{
			ps = c.prepareStatement(super.getSQL().get(5));
		} catch(Exception ex){
			super.release(c, ps, null);
			throw ex;
		}
		return new DBLogFileLoader(clientID, this, c, ps, batchID);
	}
	
	/**
	 * Writes one event through a loader of its own and returns that loader's batch ID, which is
	 * newly generated when batchID is negative.
	 */
	@Override
	public int logEvent(String clientID, int batchID, PollingLogFileEvent event) throws Exception {
		LogFileReaderListener lfrl = newLoader(clientID, batchID);
		int result = lfrl.getBatchID(); 
		try{ lfrl.eventRead(event); } finally {
			lfrl.close();
		}
		return result;
	}
	
	/**
	 * Persists events as they are read; every event gets the batch ID fixed at construction and
	 * goes through the same prepared insert.
	 */
	private class DBLogFileLoader implements LogFileReaderListener {
	
		private int eventRead = 0;
		private String clientID;
		private final PsPollingActivityImpl owner;
		private final PreparedStatement ps;
		private final PooledConnection conn;
		private int batchID;
		
		private DBLogFileLoader(String clientID, PsPollingActivityImpl o, PooledConnection c, PreparedStatement stmt, int batchID) throws Exception {
			this.owner = o;
			this.conn = c;
			this.ps = stmt;
			this.clientID = clientID;
			this.batchID = batchID;
		}
		
		/**
		 * Caches device ID to logger ID lookups for the loader's lifetime, so a run of events from
		 * one device costs one lookup.
		 */
		private final HashMap<String, Long> loggerIDs = new HashMap<String, Long>();
		
		private long getLoggerID_Int(String deviceID) throws Exception {
			Long result = this.loggerIDs.get(deviceID);
			if (result == null){
				result = this.owner.psF.psLoggers.getLoggerID_Int(clientID, false, deviceID);
				this.loggerIDs.put(deviceID, result);
			}
			return result;
		}
		
		/**
		 * Each stored event takes a fresh ID from seq_eventid on the loader's connection.
		 */
		private long newLogID() throws Exception {
			return conn.GEN_ID(STANDARD_SEQUENCE.seq_eventid.name(), 1);
		}
		
		/**
		 * Severity is 0 by default, 1 for unknown actions and 2 for error actions. Only retrieved
		 * events carry otherInfo as the file name, and entry becomes empty text rather than null.
		 */
		protected Polling_Activity convert(PollingLogFileEvent ple) throws Exception {
			Polling_Activity result = new Polling_Activity();
			result.batch_id = batchID;
			result.logger_id = getLoggerID_Int(ple.getDeviceID());
			result.log_id = newLogID();
			result.call_id = ple.callId;
			result.attempt_id = ple.attemptId;
			result.action = ple.actionId;
			result.severityID = 0;
			switch(ple.getAction()){
			case unknown:
				result.severityID = 1;
				break;
			case error:
				result.severityID = 2;
				break;
			case retrieved:
				result.file_name = ple.otherInfo;
				break;
			default:
				break;
			}
			result.date = ple.getTime();
			result.entry = ple.otherInfo == null ? "" : ple.otherInfo;
			return result;
		}

		@Override
		public int getBatchID() {
			return batchID;
		}
		
		/**
		 * An event whose conversion throws is dropped silently and not counted; failures of the
		 * insert itself still propagate.
		 */
		@Override
		public void eventRead(PollingLogFileEvent ple) throws Exception {
			Polling_Activity pe = null;
			try{ pe = convert(ple); } catch(Exception e){}
			if (pe != null){
				this.owner.execLogEntry(pe, this.ps);
				eventRead++;
			}
		}
		
		@Override
		public void close() throws Exception {
			this.owner.release(conn, ps, null);
		}
		
	}

	/**
	 * Returns the number of rows the delete removed.
	 */
	@Override
	public int deleteByBatchID(String clientID, int batchID) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		try{
			ps = c.prepareStatement(super.getSQL().get(6));
			ps.setInt(1, batchID);
			return ps.executeUpdate();
		} finally {
			super.release(c, ps, null);
		}
	}

	
	/**
	 * Returns the time in column 1 of the first row, or 0 when the query yields no rows.
	 */
	@Override
	public long getLastActionTime(String clientID) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		long result = 0;
		try{
			ps = c.prepareStatement(super.getSQL().get(49));
			rs = ps.executeQuery();
			if (rs.next()){
				result = rs.getDate(1).getTime();
			}
			return result;
		} finally {
			super.release(c, ps, rs);
		}
	}

	/**
	 * An empty logger collection returns an empty list without touching the database. Otherwise
	 * the joined logger IDs and topNumber go into the text of statement 50, and only sinceLogId is
	 * bound. Each row's device ID is found by looking up its column 10 logger ID in the map built
	 * from the same LoggerRecs.
	 */
	@Override
	public List<PollingLogFileEvent> getMostRecentEvents(String clientID, Collection<LoggerRec> loggers, int sinceLogId, int topNumber)
			throws Exception {
		ArrayList<PollingLogFileEvent> result = new ArrayList<PollingLogFileEvent>();
		if (loggers.size() == 0) return result;
		 ToLoggerIDs loggerIDs = new ToLoggerIDs();
		 loggerIDs.addLoggerRecs(loggers);
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			String sql = super.getSQL().get50(topNumber, loggerIDs.toString());
			ps = c.prepareStatement(sql);
			ps.setInt(1, sinceLogId);
		 	rs = ps.executeQuery();
			while(rs.next()){
				String deviceID = loggerIDs.loggerID_device_ID.get(rs.getLong(10));
				PollingLogFileEvent event = toEvent(rs, deviceID);
				result.add(event);
			}
		} finally {
			super.release(c, ps, rs);
		}
		return result;
	}
	
	/**
	 * Binds the ten insert parameters in the positional order of statement 5; severity is bound as
	 * text, so severity 2 is sent as "2".
	 */
	private void execLogEntry(Polling_Activity event, PreparedStatement result) throws Exception {
		int i = 1;
		result.setLong(i++, event.getPrimaryKey());
		result.setLong(i++, event.logger_id);
		result.setString(i++, event.action);
		result.setString(i++, Integer.toString(event.severityID));
		result.setTimestamp(i++, new Timestamp(event.date));
		result.setString(i++, event.entry);
		result.setString(i++, event.file_name);	
		result.setInt(i++, event.batch_id);
		result.setInt(i++, event.call_id);
		result.setInt(i++, event.attempt_id);
		result.executeUpdate();
	}
	
}
