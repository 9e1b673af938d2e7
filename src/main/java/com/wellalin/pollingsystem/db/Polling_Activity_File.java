/*
 * Names one polling batch file and its date; batch_id serves as its primary key.
 */
package com.wellalin.pollingsystem.db;

public class Polling_Activity_File extends TPSDataRecord {	
	private static final long serialVersionUID = 1L;

	@Override
	public long getPrimaryKey() {
		return batch_id;
	}

	public long batch_id;
	public String batch_filename;

	public long batch_date;
}
