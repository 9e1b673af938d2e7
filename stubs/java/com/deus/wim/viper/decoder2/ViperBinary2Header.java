/*
 * Stand-in for the com.deus.wim.viper.decoder2 library, which no registry serves: the header of a
 * Viper binary (version 2) file.
 */
package com.deus.wim.viper.decoder2;

import com.deus.wim.viper.ViperHeader;

public class ViperBinary2Header {
	public String stationId;
	/** Start of the hour, ms since 1970 (UTC). */
	public long startTime;
	public int utcOffsetMinutes;

	/** The same header in the form of the version 1 (text) files. */
	public ViperHeader toViper1Header() {
		return new ViperHeader(stationId, startTime, utcOffsetMinutes);
	}
}
