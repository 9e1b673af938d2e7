/*
 * Lookup keys for PsLoggers.getLoggerBy, each choosing which logger attribute the search value
 * matches.
 */
package com.wellalin.pollingsystem.db;

public enum PsLoggerSearchKey
{
	BY_ID,
	BY_STATION_ID,
	BY_DEVICE_ID,
	BY_DEVICE_ID_STATION_ID,
	BY_IP_ADDRESS;
}
