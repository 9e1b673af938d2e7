/*
 * Provides the shared plumbing for the database access classes. It gets pooled connections from
 * DataSourceManager under the factory's DB_ALIAS and releases connection, statement and result set
 * together. It also exposes the factory's SQL set and builds calendars fixed to a zero-offset time
 * zone, so all day arithmetic happens in UTC.
 */
package com.wellalin.pollingsystem.db.impl;

import com.wellalin.pollingsystem.db.PsPollingFactory;
import com.vaultagemedia.apputils.jdbc.DataSourceManager;
import com.vaultagemedia.apputils.jdbc.PooledConnection;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

public abstract class PsPollingDBImpl {

	protected final PsPollingFactory psF;
	
	public PsPollingDBImpl(PsPollingFactory psFactory){
		psF = psFactory;
	}
	
	protected void throwRecordNotFound(String table, String fieldName, Object param) throws RecordNotFoundInDBException {
		throw new RecordNotFoundInDBException(table, fieldName, param);
	}
	
	protected PooledConnection createConn() throws Exception {
		return DataSourceManager.get(this, psF.DB_ALIAS);
	}
	
	/**
	 * Turns auto-commit off, so the caller must commit or roll back before releasing the
	 * connection.
	 */
	protected PooledConnection createConnInTransaction() throws Exception {
		PooledConnection result = createConn();
		result.getConnection().setAutoCommit(false);
		return result;
	}
	
	protected void release(PooledConnection pc, Statement s, ResultSet rs){
		DataSourceManager.release(pc, s, rs);
	}
	
	protected void setDate(PreparedStatement ps, int parameterIndex, long date) throws Exception {
		ps.setDate(parameterIndex, new Date(date));
	}
	
	protected SQLCommands getSQL(){
		return this.psF.getSQL();
	}

	/**
	 * Returns midnight UTC of the given day; month is the zero-based Calendar value, so month 0 is
	 * January.
	 */
	protected GregorianCalendar newGregorianCalendar(int year, int month, int dayOfMonth){
		GregorianCalendar result = newCalendar();
		result.set(GregorianCalendar.YEAR, year);
		result.set(GregorianCalendar.MONTH, month);
		result.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
		result.set(GregorianCalendar.HOUR_OF_DAY, 0);
		result.set(GregorianCalendar.MINUTE, 0);
		result.set(GregorianCalendar.SECOND, 0);
		result.set(GregorianCalendar.MILLISECOND, 0);
		return result;
	}
	
	private final static SimpleTimeZone tz = new SimpleTimeZone(0, "GMT+00:00");
	protected GregorianCalendar newCalendar (){
		return newCalendar(System.currentTimeMillis());
	}
	
	protected GregorianCalendar newCalendar (long time){
		GregorianCalendar result = new GregorianCalendar(tz);
		result.setTimeInMillis(time);
		return result;
	}
}
