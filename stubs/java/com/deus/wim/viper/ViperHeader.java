/*
 * Stand-in for the com.deus.wim.viper library, which no registry serves: the header of a Viper
 * version 1 (text) file.
 */
package com.deus.wim.viper;

public class ViperHeader {
	public final String stationId;
	/** Start of the hour, ms since 1970 (UTC). */
	public final long startTime;
	public final int utcOffsetMinutes;

	public ViperHeader(String stationId, long startTime, int utcOffsetMinutes) {
		this.stationId = stationId;
		this.startTime = startTime;
		this.utcOffsetMinutes = utcOffsetMinutes;
	}
}
