/*
 * Checked exception whose message names the table, field and value that matched no record;
 * PsPollingDBImpl.throwRecordNotFound raises it.
 */
package com.wellalin.pollingsystem.db.impl;

public class RecordNotFoundInDBException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public RecordNotFoundInDBException(String table, String fieldName, Object param){
		super("Record not found in " + table + " matching " + fieldName + " = " + param);
	}
}
