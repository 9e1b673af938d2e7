package com.wellalin.pollingsystem.db;

/**
 * Names of ID sequences. name() returns each exactly as written, lower case included.
 */
public enum STANDARD_SEQUENCE
{
	seq_pgid, //sequence of polling logger groups - NOT user groups, polling/logger groups
	seq_loggerid, //sequence for logger id
	seq_eventid, // sequence for polling log files
	seq_batchid,
	seq_alarmid; // sequence for vehicle alarm id
}
