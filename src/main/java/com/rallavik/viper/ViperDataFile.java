package com.rallavik.viper;

import com.wellalin.pollingsystem.TrafficLoggerDataFile;

/**
 * Only the name carries data; it lands as one file, and every other getter returns zero or null.
 */
public class ViperDataFile implements TrafficLoggerDataFile {
	private String name;

	public ViperDataFile(String name) {
		this.name = name;
	}
	
	@Override
	public long getFirstDate() {
		return 0;
	}

	@Override
	public long size() {
		return 0;
	}

	@Override
	public int numberOfRecords() {
		return 0;
	}

	@Override
	public String getFileType() {
		return null;
	}

	@Override
	public int numberOfLandedFiles() {
		return 1;
	}

	@Override
	public String getName() {
		return name;
	}
	
}
