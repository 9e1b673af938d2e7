package com.oblario.polling;

import com.wellalin.pollingsystem.PollingFilenameConvention;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;

/**
 * Names files retrieved from the polled device after the data file's own name.
 */
public class PhoenixDataFileName extends PollingFilenameConvention {

    public PhoenixDataFileName() {
    }

    /**
     * Entry and index are ignored, so only the data file's name keeps outputs apart.
     * PhoenixDataFile names differ by fileID and start time.
     */
    @Override
    public String format(TrafficLoggerPollingEntry entry, TrafficLoggerDataFile dataFile, int idx) {
        return dataFile.getName();
    }
}
