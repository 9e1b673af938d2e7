/*
 * Passes TirtlNet download events to a ProgressMeter. Errors go to meter.error, missing files
 * become meter actions naming the station, file and message, and log events are dropped.
 */
package com.mibevia.tirtl;

import com.vaultagemedia.apputils.ProgressMeter;

import java.io.File;
import java.util.Collection;

class CallbackFromTirtlNet implements TirtlNet.TirtlNetCallback {

	private final ProgressMeter meter;

	public int numberOfFilesDownloaded;

	protected CallbackFromTirtlNet(ProgressMeter meter) { 
		this.meter = meter;
	}

	@Override
	public boolean downloadFilesInDay(TirtlNetDailyCompositeFile file, File saveToDir, Collection<String> files) {			
		// Keeps only the size of the latest day's file list, overwriting any earlier count, and
		// returns false.
		numberOfFilesDownloaded = files.size();		
		return false;
	}

	@Override
	public void log(String stationID, String event) {
	}

	@Override
	public boolean otherError(String stationID, String fileName, Exception ex) {
		meter.error(fileName, ex);		
		return true;
	}

	@Override
	public boolean fileNotFound(String stationID, String fileName, Exception ex) {
		meter.action(stationID + " " + fileName + ": " + ex.getMessage());
		return true;
	}

}
