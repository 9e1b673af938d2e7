/*
 * Describes the one CRD raw file a station offers, named through CRDDownloadedFileName from the
 * station ID; date, record count and size are all reported as zero.
 */
package com.dorlevio.culway;

import com.wellalin.pollingsystem.TrafficLoggerDataFile;

public class CulwayLoggerRawDataFile implements TrafficLoggerDataFile {
	public final CRDDownloadedFileName fileName = new CRDDownloadedFileName();
	
	public CulwayLoggerRawDataFile(String stationID){
		fileName.StationID = stationID;
	}
	
	@Override
	public String getFileType() {
		return "crd";
	}

	@Override
	public long getFirstDate() {
		return 0;
	}

	@Override
	public String getName() {
		return fileName.toString();
	}

	@Override
	public int numberOfRecords() {
		return 0;
	}

	@Override
	public long size() {
		return 0;
	}
	
	@Override
	public String toString(){
		return getName();
	}

	@Override
	public int numberOfLandedFiles() {
		// Each listing yields one landed file.
		return 1;
	}
}
