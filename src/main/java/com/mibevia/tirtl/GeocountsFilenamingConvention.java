/*
 * Names each polled file as stationID/name. The entry and index are ignored, and the data file
 * must be a TirtlNetDailyCompositeFile or the cast throws.
 */
package com.mibevia.tirtl;

import com.wellalin.pollingsystem.PollingFilenameConvention;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;

class GeocountsFilenamingConvention extends PollingFilenameConvention {

	@Override
	public String format(TrafficLoggerPollingEntry entry, TrafficLoggerDataFile dataFile, int idx) {
		TirtlNetDailyCompositeFile tirtlFile = (TirtlNetDailyCompositeFile) dataFile;
		return tirtlFile.getStationID() + "/" + tirtlFile.getName();
	}

}
