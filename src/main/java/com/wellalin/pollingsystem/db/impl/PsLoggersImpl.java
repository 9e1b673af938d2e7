/*
 * Reads and writes polling-system logger rows and polling schedule groups through pooled JDBC
 * connections, turning result-set rows into LoggerRecDB or ScheduleGroup objects. Each public
 * method opens its own connection with createConn, runs one statement from the base class's
 * getSQL() catalogue, and always hands the connection, statement and result set to release in a
 * finally block. Loggers are bound and read by column position: setStdLoggerProps writes the
 * fields in the same order that setRec reads them back. Priority, QC rating and station layout
 * live in a serialized Properties blob, which is changed by loading the logger, editing it in
 * memory, then rewriting only that blob with setAllOtherProps.
 */
package com.wellalin.pollingsystem.db.impl;

import com.wellalin.pollingsystem.db.EnumAutoPollAction;
import com.wellalin.pollingsystem.db.EnumLoggerStatus;
import com.wellalin.pollingsystem.db.LastStatus;
import com.wellalin.pollingsystem.db.LoggerPriorityEnum;
import com.wellalin.pollingsystem.db.LoggerRec;
import com.wellalin.pollingsystem.db.LoggerRecList;
import com.wellalin.pollingsystem.db.PsLoggerSearchKey;
import com.wellalin.pollingsystem.db.PsLoggers;
import com.wellalin.pollingsystem.db.PsLoggersSearchKey;
import com.wellalin.pollingsystem.db.PsPollingFactory;
import com.wellalin.pollingsystem.db.STANDARD_SEQUENCE;
import com.wellalin.pollingsystem.db.ScheduleGroup;
import com.vaultagemedia.apputils.jdbc.PooledConnection;

import geocounts.traffic.formats.LatLongCoordinate;
import geocounts.traffic.formats.RawTrafficDataStation;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Polling System data access for loggers and polling schedule groups
 */
public class PsLoggersImpl extends PsPollingDBImpl implements PsLoggers {

	/**
	 * Subclass whose only addition is props(), which hands setRec the inherited Properties object
	 * so the blob column can be loaded straight into the record.
	 */
	public static class LoggerRecDB extends LoggerRec {
		private static final long serialVersionUID = 1L;

		protected Properties props() {
			return props;
		}

	}

	public PsLoggersImpl(PsPollingFactory ps) {
		super(ps);
	}


	/**
	 * Sets fields in LoggerRec rec from result-set starting at ID-field
	 * @param rs
	 * @param rec
	 * @throws Exception
	 */
	private void setRec(ResultSet rs, LoggerRecDB rec) throws Exception {
		// Columns are read strictly by position, so the select must return 28 columns in this
		// order: id 1, group 2, status fields 14 to 16, poll action 17, blob 26, longitude 27,
		// latitude 28.
		int i = 1;
		rec.logger_id = rs.getInt(i++);
		rec.pg_id = rs.getInt(i++);
		rec.client_id = rs.getString(i++);
		rec.site_ownerid = rs.getString(i++);
		rec.connection_type = rs.getString(i++);
		// Any positive stored value counts as active; 0 and negative values give false.
		rec.active = rs.getInt(i++) > 0;
		rec.device_type = rs.getString(i++);
		rec.timeZone = rs.getString(i++);
		rec.download_folder = rs.getString(i++);
		rec.device_id = rs.getString(i++);
		rec.phone_number = rs.getString(i++);
		rec.ip_address = rs.getString(i++);
		rec.ip_port_number = rs.getInt(i++);
		// Java evaluates arguments left to right, so the three i++ reads take status key, message
		// and check date from columns 14, 15 and 16 in that order.
		rec.setStatus(EnumLoggerStatus.fromKey(rs.getInt(i++)), rs.getString(i++), rs.getDate(i++) /*14, 15, 16*/);
		rec.setPollAction(EnumAutoPollAction.fromKey(rs.getInt(i++)));
		rec.number_of_retries = rs.getInt(i++);
		rec.userName = rs.getString(i++);
		rec.password = rs.getString(i++);
		rec.serverpath = rs.getString(i++);
		rec.namingconvention = rs.getString(i++);
		rec.comPort = rs.getString(i++);
		rec.baudRate = rs.getInt(i++);
		rec.resource_lock_id = rs.getInt(i++);
		// setPropsFromBlob does not advance the index, so the next line steps past the blob column
		// by hand; dropping it would shift longitude and latitude by one.
		setPropsFromBlob(rs, i, rec.props());
		i++;
		// Longitude comes before latitude here, column 27 then 28, matching the bind order in
		// setStdLoggerProps.
		rec.setLngLat(rs.getDouble(i++), rs.getDouble(i++)); //lng, lat
	}

	/**
	 * A SQL NULL blob gives a null stream and leaves result untouched; otherwise the Properties
	 * text format is merged into whatever result already holds, and the stream is closed even if
	 * loading fails.
	 */
	public static void setPropsFromBlob(ResultSet rs, int i, Properties result) throws Exception {
		InputStream is = rs.getBinaryStream(i);
		if (is != null) {
			try {
				result.load(is);
			}
			finally {
				is.close();
			}
		}
	}

	/**
	 * Returns an empty Properties when the blob column is NULL.
	 */
	public static Properties getPropsFromBlob(ResultSet rs, int i) throws Exception {
		Properties result = new Properties();
		setPropsFromBlob(rs, i, result);
		return result;
	}

	/**
	 * Binds 27 parameters starting at startParamID in the same field order setRec reads, and
	 * returns the next free index. With startParamID 1 the fields fill 1 to 27 and 28 is returned,
	 * which updateLogger uses for the id; addLogger starts at 2 after binding the id first.
	 */
	private int  setStdLoggerProps(PooledConnection c, PreparedStatement ps, LoggerRec logger, int startParamID) throws Exception {
		int i = startParamID;
		ps.setLong(i++,   logger.pg_id);
		ps.setString(i++, logger.client_id);
		ps.setString(i++, logger.site_ownerid);
		ps.setString(i++, logger.connection_type);
		ps.setBoolean(i++,   logger.active);
		ps.setString(i++, logger.device_type);
		ps.setString(i++, logger.timeZone);
		ps.setString(i++, logger.download_folder);
		ps.setString(i++, logger.device_id);
		ps.setString(i++, logger.phone_number);
		ps.setString(i++, logger.ip_address);
		ps.setInt(i++,    logger.ip_port_number);
		ps.setInt(i++,    logger.getStatus().getKey());
		ps.setString(i++, logger.status_message);
		c.setDate(ps, i++, logger.getLastStatusCheck());
		ps.setInt(i++,    logger.getPollAction().getKey());
		ps.setInt(i++,    logger.number_of_retries);
		ps.setString(i++, logger.userName);
		ps.setString(i++, logger.password);
		ps.setString(i++, logger.serverpath);
		ps.setString(i++, logger.namingconvention);
		ps.setString(i++, logger.comPort);
		ps.setInt(i++,    logger.baudRate);
		ps.setInt(i++,    logger.resource_lock_id);
		// _allOtherProps() supplies the Properties blob that setRec later loads back through
		// props().
		c.setBlob(ps, i++, logger._allOtherProps());
		ps.setDouble(i++, logger.getCoordinate().getLongitude());
		ps.setDouble(i++, logger.getCoordinate().getLatitude());
		return i;
	}

	/**
	 * Sets fields in ScheduleGroup rec from result-set starting at ID-field
	 * @param rs
	 * @param rec
	 * @throws Exception
	 */
	private void setScheduleGroupRec_5(ResultSet rs, ScheduleGroup rec) throws Exception {
		// Reads only five columns; client_id is not among them, so callers create the record
		// through newScheduleGroup, which fills it in.
		int i = 1;
		rec.pg_id = rs.getInt(i++);
		rec.pg_name = rs.getString(i++);
		rec.schedule = rs.getString(i++);
		rec.starttime = rs.getDate(i++);
		rec.description = rs.getString(i++);
	}

	@Override
	public LoggerRecList getLoggersByGroup(String clientID, PsLoggersSearchKey k, Object searchValue, boolean includeInactive) throws Exception {
		return getLoggersByGroup(clientID, k, searchValue, includeInactive, LastStatus.BOTH);
	}

	@Override
	public LoggerRecList getLoggersByGroup(String clientID, PsLoggersSearchKey k, Object searchValue, boolean includeInactive, LastStatus status) throws Exception {
		LoggerRecList result = new LoggerRecList();
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = null;
			switch (k) {
			case BY_SCHED_GROUP_NAME:
				sql = super.getSQL().get(31);
				ps = c.prepareStatement(sql);
				ps.setString(1, searchValue.toString());
				ps.setString(2, clientID);
				break;
			case BY_SCHED_GROUP_ID:
				sql = super.getSQL().get(22);
				ps = c.prepareStatement(sql);
				// searchValue must parse as a long; a non-numeric value throws
				// NumberFormatException before any query runs. This case binds no client id.
				ps.setLong(1, Long.parseLong(searchValue.toString()));
				break;
			case BY_CLIENT_ID:
				sql = super.getSQL().get(21);
				ps = c.prepareStatement(sql);
				ps.setString(1, clientID);
				break;
			case BY_CLIENT_ID_PERM:
				sql = super.getSQL().get(38);
				ps = c.prepareStatement(sql);
				ps.setString(1, clientID);
				break;
			case BY_LATEST_STATUS:   /*searchValue holds the status key*/
				sql = super.getSQL().get(36);
				ps = c.prepareStatement(sql);
				ps.setString(1, clientID);
				// The status key arrives as any object whose toString() parses as an int.
				ps.setInt(2, Integer.parseInt(searchValue.toString()));
				break;
			case BY_LOGGERID_LIST:
				// The collection of ids is rendered by ToLoggerIDs into text that get133 places
				// into the SQL; an empty collection returns an empty list straight away, and the
				// finally block still releases the connection.
				ToLoggerIDs loggerIDs = new ToLoggerIDs();
				loggerIDs.addLoggerIDs((Collection) searchValue);
				if (!loggerIDs.hasData())
					return result;
				sql = super.getSQL().get133(loggerIDs.toString());
				ps = c.prepareStatement(sql);
				ps.setString(1, clientID);
				break;
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				LoggerRecDB rec = newLoggerRec();
				setRec(rs, rec);
				if (!rec.active && !includeInactive) //if rec is inactive and we DO NOT want to include these...
					continue;
				if (status.test(rec))
					result.add(rec);
			}
		} finally {
			super.release(c, ps, rs);
		}
		return result;
	}

	private LoggerRecDB newLoggerRec() {
		return new LoggerRecDB();
	}

	@Override
	public LoggerRec getLoggerBy(String clientID, PsLoggerSearchKey key, Object searchValue) throws Exception {
		return _getLoggerBy(clientID, key, searchValue);
	}

	/**
	 * Returns only the first matching row. When nothing matches, throwRecordNotFound is called
	 * with the table, key and value; the trailing return null is reached only if that call returns
	 * normally.
	 */
	private LoggerRecDB _getLoggerBy(String clientID, PsLoggerSearchKey key, Object searchValue) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = null;
			switch (key) {
			case BY_ID:
				sql = super.getSQL().get(24);
				ps = c.prepareStatement(sql);
				ps.setString(1, clientID);
				// A searchValue that doesn't parse as a long is bound as -1 instead of raising an
				// error, so the lookup goes on to the not-found path unless a row with id -1
				// exists.
				long v = -1;
				try {
					v = Long.parseLong(searchValue.toString());
				}
				catch (Exception e) { /* DO NOTHING IGNORE */ }
				ps.setLong(2, v);
				rs = ps.executeQuery();
				break;
			case BY_STATION_ID:
				sql = super.getSQL().get(35);
				ps = c.prepareStatement(sql);
				ps.setString(1, clientID);
				ps.setString(2, searchValue.toString());
				rs = ps.executeQuery();
				break;
			case BY_DEVICE_ID:
				sql = super.getSQL().get(39);
				ps = c.prepareStatement(sql);
				ps.setString(1, clientID);
				ps.setString(2, searchValue.toString());
				rs = ps.executeQuery();
				break;
			case BY_DEVICE_ID_STATION_ID: //try device ID first, then station ID
				// Any exception from the device-id lookup, including not found, triggers a second
				// lookup by station id. Each recursive call opens and releases its own connection,
				// and this outer one is released by the finally block.
				try {
					return _getLoggerBy(clientID, PsLoggerSearchKey.BY_DEVICE_ID, searchValue);
				} catch (Exception e) {
					return _getLoggerBy(clientID, PsLoggerSearchKey.BY_STATION_ID, searchValue);
				}
			case BY_IP_ADDRESS:
				sql = super.getSQL().get(52);
				ps = c.prepareStatement(sql);
				ps.setString(1, clientID);
				ps.setString(2, searchValue.toString());
				rs = ps.executeQuery();
				break;
			}
			if (rs.next()) {
				LoggerRecDB rec = newLoggerRec();
				setRec(rs, rec);
				return rec;
			}
			else {
				super.throwRecordNotFound("loggers", key.toString(), searchValue);
			}
		} finally {
			super.release(c, ps, rs);
		}
		return null;
	}

	@Override
	public long addLogger(String client_id, long pg_id, String site_ownerid, LoggerRec.ConnectionTypeEnum connection_type,
			EnumAutoPollAction pollAction, String device_id, String device_type, String download_folder, double lng, double lat)
	throws Exception {
		// The id of 0 is a placeholder; addLogger(LoggerRec) overwrites it with a generated value.
		// New loggers built here always start inactive.
		LoggerRecDB logger = newLoggerRec();
		logger.logger_id = 0;
		logger.pg_id = pg_id;
		logger.client_id = client_id;
		logger.site_ownerid = site_ownerid;
		logger.connection_type = connection_type.toString();
		logger.setPollAction(pollAction);
		logger.active = false;
		logger.device_type = device_type;
		logger.download_folder = download_folder;
		logger.device_id = device_id;
		// setLatLng takes latitude first, the opposite of this method's lng, lat parameter order.
		logger.setLatLng(lat, lng);
		return addLogger(logger);
	}

	@Override
	public long addLogger(LoggerRec logger) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		try {
			// The generated id is written into the caller's record as well as returned, so after
			// this call the passed LoggerRec carries its new id.
			logger.logger_id = c.GEN_ID(STANDARD_SEQUENCE.seq_loggerid.name(), 1);
			ps = c.prepareStatement(super.getSQL().get(30));
			ps.setLong(1, logger.logger_id);
			int i = 2;
			// The returned next index is not needed because the insert ends with the 28th
			// parameter.
			setStdLoggerProps(c, ps, logger, i);
			ps.executeUpdate();
			return logger.logger_id;
		} finally {
			super.release(c,ps,null);
		}
	}

	@Override
	public void setLoggerCoordinates(String client_id, long logger_id, double lng, double lat) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		try {
			ps = c.prepareStatement(super.getSQL().get(9));
			// Longitude binds first, as the method and the stored columns have it.
			ps.setDouble(1, lng);
			ps.setDouble(2, lat);
			ps.setString(3, client_id);
			ps.setLong(4, logger_id);
			ps.executeUpdate();
		} finally {
			super.release(c, ps, null);
		}
	}

	@Override
	public void updateLogger(LoggerRec logger) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		try {
			ps = c.prepareStatement(super.getSQL().get(32));
			int i = 1;
			i = setStdLoggerProps(c, ps, logger, i);
			ps.setLong(i++, logger.logger_id);
			ps.executeUpdate();
		} finally {
			super.release(c,ps,null);
		}
	}

	@Override
	public int deleteLogger(String clientID, long logger_id) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		try {
			ps = c.prepareStatement(super.getSQL().get(29));
			ps.setString(1, clientID);
			ps.setLong(2, logger_id);
			return ps.executeUpdate();
		}
		finally {
			super.release(c,ps,null);
		}
	}

	@Override
	public long getLoggerID_Int(String clientID, boolean by_OwnerId_or_DeviceId, String stationID) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The boolean only chooses between two fixed column names, true for site_ownerid and
			// false for device_id, which get28 places into the SQL text; the station id itself is
			// bound as a parameter.
			String fieldName = by_OwnerId_or_DeviceId ? "site_ownerid" : "device_id";
			ps = c.prepareStatement(super.getSQL().get28(fieldName));
			ps.setString(1, clientID);
			ps.setString(2, stationID);
			rs = ps.executeQuery();
			if (rs.next())
				return rs.getLong(1);
			else {
				super.throwRecordNotFound("logger", fieldName, stationID);
				return 0;
			}
		}
		finally {
			super.release(c,ps,rs);
		}
	}

	@Override
	public long addPollingSchedGroup(String clientID, String pg_name, String schedule, long starttime) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		try {
			// The group id is generated before the insert and returned to the caller.
			long pg_id = c.GEN_ID(STANDARD_SEQUENCE.seq_pgid.name(), 1);
			ps = c.prepareStatement(super.getSQL().get(25));
			ps.setString(1, clientID);
			ps.setLong(2, pg_id);
			ps.setString(3, pg_name);
			ps.setString(4, schedule);
			// starttime is a long handed to the connection's setDate helper.
			c.setDate(ps, 5, starttime);
			ps.executeUpdate();
			return pg_id;
		}
		finally {
			super.release(c,ps,null);
		}
	}

	@Override
	public List<ScheduleGroup> getPollingSchedGroups(String clientID) throws Exception {
		// Returns an empty list when the client has no schedule groups.
		ArrayList<ScheduleGroup> result = new ArrayList<ScheduleGroup>();
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = super.getSQL().get(26);
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			rs = ps.executeQuery();
			while (rs.next()) {
				ScheduleGroup rec = newScheduleGroup(clientID);
				setScheduleGroupRec_5(rs, rec); //5 = num_fields
				result.add(rec);
			}
		}
		finally {
			super.release(c,ps,rs);
		}
		return result;
	}

	@Override
	public ScheduleGroup getPollingSchedGroup(String clientID, long groupID) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = super.getSQL().get(27);
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			ps.setLong(2, groupID);
			rs = ps.executeQuery();
			if (rs.next()) {
				ScheduleGroup rec = newScheduleGroup(clientID);
				setScheduleGroupRec_5(rs, rec);   //5=num fields
				return rec;
			}
			else {
				super.throwRecordNotFound("polling_sched", "pg_id", groupID);
			}
		}
		finally {
			super.release(c,ps,rs);
		}
		return null;
	}

	@Override
	public ScheduleGroup getPollingSchedGroupByName(String clientID, String groupName) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = super.getSQL().get(33);
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			ps.setString(2, groupName);
			rs = ps.executeQuery();
			// When the name is missing, throwRecordNotFound is called; if several groups share the
			// name, only the first row returned is used.
			if (!rs.next())
				super.throwRecordNotFound("polling_sched", "pg_name", groupName);
			//first match
			ScheduleGroup rec = newScheduleGroup(clientID);
			setScheduleGroupRec_5(rs, rec);
			return rec;
		}
		finally {
			super.release(c,ps,rs);
		}
	}

	private ScheduleGroup newScheduleGroup(String clientID) {
		ScheduleGroup rec = new ScheduleGroup();
		rec.client_id = clientID;
		return rec;
	}

	

	@Override
	public void updateLoggerStatus(String clientID, long logger_id, EnumLoggerStatus status, String message) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		try {
			String sql = super.getSQL().get(34);
			ps = c.prepareStatement(sql);
			ps.setInt(1, status.getKey());
			ps.setString(2, message);
			c.setDate(ps, 3, now());
			ps.setLong(4, logger_id);
			ps.executeUpdate();
		} finally {
			super.release(c, ps, null);
		}
	}

	private Date now() {
		return new Date(System.currentTimeMillis());
	}

	@Override
	public void updateLoggerDataRating(String clientID, long logger_id, String ratingCode) throws Exception {
		LoggerRecDB rec = _getLoggerBy(clientID, PsLoggerSearchKey.BY_ID, logger_id);
		assertNotRT(rec);
		rec.setDataQCRating(ratingCode);
		setAllOtherProps(rec);
	}

	@Override
	public void updateLoggerAutoPollAction(String clientID, long logger_id, EnumAutoPollAction action) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		try {
			String sql = super.getSQL().get(48);
			ps = c.prepareStatement(sql);
			ps.setInt(1, action.getKey());
			ps.setLong(2, logger_id);
			ps.executeUpdate();
		} finally {
			super.release(c, ps, null);
		}
	}

	/**
	 * Loggers whose poll action is rtrelay are rejected with an exception naming the logger id,
	 * before any change is written.
	 */
	private void assertNotRT(LoggerRecDB rec) throws Exception {
		if (rec.getPollAction() == EnumAutoPollAction.rtrelay)
			throw new Exception("Cannot perform this action on a real time device " + rec.logger_id);
	}

	@Override
	public void updateLoggerPriority(String clientID, String deviceID, LoggerPriorityEnum priority) throws Exception {
		LoggerRecDB rec = _getLoggerBy(clientID, PsLoggerSearchKey.BY_DEVICE_ID, deviceID);
		assertNotRT(rec);
		rec.setPriority(priority);
		setAllOtherProps(rec);
	}

	@Override
	public void setPriority(String clientID, long logger_id, LoggerPriorityEnum priority) throws Exception {
		LoggerRecDB rec = _getLoggerBy(clientID, PsLoggerSearchKey.BY_ID, logger_id);
		assertNotRT(rec);
		rec.setPriority(priority);
		setAllOtherProps(rec);
	}

	@Override
	public void updateLoggerStationLayout(String clientID, long logger_id, RawTrafficDataStation S) throws Exception {
		if (S == null) {
			clearLoggerStationLayout(clientID, logger_id);
			return;
		}
		LoggerRecDB rec = _getLoggerBy(clientID, PsLoggerSearchKey.BY_ID, logger_id);
		rec.setStationLayout(S);
		setAllOtherProps(rec);
	}

	private void clearLoggerStationLayout(String clientID, long logger_id) throws Exception {
		LoggerRecDB rec = _getLoggerBy(clientID, PsLoggerSearchKey.BY_ID, logger_id);
		rec.clearStationLayout();
		setAllOtherProps(rec);
	}

	@Override
	public LatLongCoordinate getCentroid(String clientID) throws Exception {
		LatLongCoordinate result = new LatLongCoordinate();
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = super.getSQL().get(53);
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			rs = ps.executeQuery();
			if (rs.next()) {
				result.latitude = rs.getDouble(2);
				result.longitude = rs.getDouble(1);
			}
		}
		finally {
			super.release(c,ps,rs);
		}
		return result;
	}

	@Override
	public LatLongCoordinate getCentroid(String clientID, long groupID) throws Exception {
		LatLongCoordinate result = new LatLongCoordinate();
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = super.getSQL().get(54);
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			ps.setLong(2, groupID);
			rs = ps.executeQuery();
			if (rs.next()) {
				result.latitude = rs.getDouble(2);
				result.longitude = rs.getDouble(1);
			}
		}
		finally {
			super.release(c,ps,rs);
		}
		return result;
	}
	
	/**
	 * Writes only the blob from _allOtherProps() for rec.logger_id, so changes to the record's
	 * other fields are not saved here.
	 */
	private void setAllOtherProps(LoggerRecDB rec) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		try {
			ps = c.prepareStatement(super.getSQL().get(51));
			c.setBlob(ps, 1, rec._allOtherProps());
			ps.setLong(2, rec.logger_id);
			ps.executeUpdate();
		} finally {
			super.release(c, ps, null);
		}
	}

	@Override
	public void pollNow(String clientID, String deviceID) throws Exception {
		updateLoggerPriority(clientID, deviceID, LoggerPriorityEnum.now);
	}

	@Override
	public void setActive(String clientID, long logger_id, boolean onOrOff) throws Exception {
		LoggerRec rec = getLoggerBy(clientID, PsLoggerSearchKey.BY_ID, logger_id);
		rec.active = onOrOff;
		updateLogger(rec);
	}

	@Override
	public void updateScheduleGroup(String clientID, ScheduleGroup group) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		try {
			String sql = super.getSQL().get(37);
			ps = c.prepareStatement(sql);
			int i = 1;
			ps.setString(i++, group.pg_name);
			ps.setString(i++, group.schedule);
			c.setDate(ps, i++, group.starttime);
			ps.setLong(i++, group.getPrimaryKey());
			ps.executeUpdate();
		} finally {
			super.release(c, ps, null);
		}
	}

	@Override
	public Map<Integer, /*groupID*/Integer /*countLoggersInGroup*/> getCountOfLoggersByGroup(String clientID) throws Exception {
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = super.getSQL().get(45);
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			rs = ps.executeQuery();
			while (rs.next()) {
				result.put(rs.getInt(1), rs.getInt(2));
			}
		} finally {
			super.release(c, ps, rs);
		}
		return result;
	}

}
