/*
 * Keys for PsLoggers.getLoggersByGroup, each selecting which criterion the Object value supplies.
 */
package com.wellalin.pollingsystem.db;

public enum PsLoggersSearchKey
{
	BY_SCHED_GROUP_NAME,
	BY_SCHED_GROUP_ID,
	BY_CLIENT_ID,
	BY_CLIENT_ID_PERM,
	BY_LATEST_STATUS,
	BY_LOGGERID_LIST;
}
