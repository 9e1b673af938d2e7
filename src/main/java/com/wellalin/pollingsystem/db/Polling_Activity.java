/*
 * One polling log entry, keyed by log_id; date holds epoch milliseconds and is exposed both
 * through getTime and as a java.sql.Date.
 */
package com.wellalin.pollingsystem.db;

import geocounts.traffic.formats.TimedObject;

import java.sql.Date;

public class Polling_Activity extends TPSDataRecord implements TimedObject {
	private static final long serialVersionUID = 1L;

	@Override
	public long getPrimaryKey() {
		return log_id;
	}

	public int batch_id;
	public int call_id;
	public int attempt_id;
	public long log_id;
	public long logger_id;
	public String action;
	public int severityID;
	public long date;
	public String entry;
	public String file_name;

	public long getTime() {
		return date;
	}

	/**
	 * Builds a new java.sql.Date from the stored millisecond value on each call.
	 */
	public Date toSQLDate() {
		return new Date(date);
	}
}
