/*
 * Declares a Viper logger type to the polling system without any live link. Connecting and
 * disconnecting do nothing, and connected always reports false. Listing or retrieving data files
 * goes through throwMethodNotAvailable, so only getInfo returns usable data.
 */
package com.rallavik.viper;

import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.vaultagemedia.apputils.ProgressMeter;

import java.io.File;

public class ViperLogger extends TrafficLogger {

	@Override
	public TrafficLoggerInfo getInfo() {
		return new TrafficLoggerInfo("Viper", "Rallavik", "1");
	}

	@Override
	protected void doConnect() throws TrafficLoggerConnectionException {
	}

	@Override
	public void disconnect() throws Exception {
	}

	@Override
	public boolean connected() {
		return false;
	}

	@Override
	protected void doRetrieveData(TrafficLoggerDataFile dataFile, File[] storage, String downloadFormat, boolean deleteAfterDownload, ProgressMeter meter) throws Exception {
		throwMethodNotAvailable( "retrieveData" );
	}

	@Override
	public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception {
		throwMethodNotAvailable( "getDataFilesWaiting" );
		// Java requires a return here because the call above is not declared to always throw.
		return null;
	}

}
