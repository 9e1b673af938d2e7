/*
 * Schema upgrade steps, each running one ALTER TABLE that adds columns to the polling schedule,
 * services or components tables. Every step gets its own pooled connection under the factory's
 * DB_ALIAS through execSQL.
 */
package com.wellalin.pollingsystem.db.impl;

import com.wellalin.pollingsystem.db.PsPollingFactory;
import com.vaultagemedia.apputils.jdbc.DataSourceManager;
import com.vaultagemedia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;

public class SQLCommandUpdates {

	private final PsPollingFactory psF;
	
	public SQLCommandUpdates(PsPollingFactory p){
		this.psF = p;
	}
	
	public void exec_2() throws Exception {
		String SQL = "ALTER TABLE polling_sched ADD COLUMN pg_desc VARCHAR(255)";
		execSQL(SQL);
	}
	
	public void exec_3() throws Exception {
		String SQL = "ALTER TABLE polling_services ADD COLUMN tpsstatus SMALLINT DEFAULT 1";
		execSQL(SQL);
	}
	
	public void exec_4() throws Exception {
		String SQL = "ALTER TABLE components ADD COLUMN weightkg INTEGER, ADD COLUMN keyvalue VARCHAR(128)";
		execSQL(SQL);
	}
	
	public void exec_5() throws Exception {
		String SQL = "ALTER TABLE components ADD COLUMN password VARCHAR(128)";
		execSQL(SQL);
	}
	
	/**
	 * Hands the connection back through released() even when the statement throws.
	 */
	private void execSQL(String sql) throws Exception {
		PooledConnection pc = DataSourceManager.get(this, psF.DB_ALIAS);
		try{
			PreparedStatement ps = pc.prepareStatement(sql);
			ps.execute();
		} finally {
			pc.released();
		}

	}
	
}
