package com.bravetro.emu;

import com.wellalin.pollingsystem.PollingFilenameConvention;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;

// Uses the Geocounts filename format: the data file's name is kept as is
public class GEOCOUNTSPollingFilenameConvention extends PollingFilenameConvention {

	public GEOCOUNTSPollingFilenameConvention() {
	}

	@Override
	public String format( TrafficLoggerPollingEntry entry, TrafficLoggerDataFile dataFile, int idx)
	{
		// The entry and index are not used, so every poll entry gets the data file's own name.
		return dataFile.getName();
	}

}
