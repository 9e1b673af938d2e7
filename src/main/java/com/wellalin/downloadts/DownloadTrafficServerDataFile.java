/*
 * Describes one file waiting on a traffic server: its name doubles as its id, the type is fixed at
 * construction, and the lister sets size and creation time. It always counts as one record and one
 * landed file.
 */
package com.wellalin.downloadts;

import com.wellalin.pollingsystem.TrafficLoggerDataFile;

public class DownloadTrafficServerDataFile implements TrafficLoggerDataFile{

	public final String id;
	
	public long size, created;
	
	public String mimeType;

	private final String fileType;
	
	public DownloadTrafficServerDataFile(String id, String fileType) {
		this.id = id;
		this.fileType = fileType;
	}
	
	
	@Override
	public String getFileType() {
		return fileType;
	}

	@Override
	public long getFirstDate() {
		return created;
	}

	@Override
	public String getName() {
		return id;
	}

	@Override
	public int numberOfRecords() {
		return 1;
	}

	@Override
	public long size() {
		return size;
	}
	
	@Override
	public String toString(){
		return getName();
	}


	@Override
	public int numberOfLandedFiles() {
		return 1;
	}

}
