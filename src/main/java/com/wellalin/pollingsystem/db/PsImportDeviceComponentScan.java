/*
 * Stores device component scans, either as a built scan or from a file with position and photo
 * details, and must be closed after use.
 */
package com.wellalin.pollingsystem.db;

import geocounts.traffic.formats.LatLongCoordinateInTime;

public interface PsImportDeviceComponentScan extends AutoCloseable
{
	public long store(DeviceComponentScan scan) throws Exception;
	public long store(String filename,LatLongCoordinateInTime position,DeviceComponentScan.ScanTypeEnum type,String photoPath,String photoDateName)
		throws Exception;
}
