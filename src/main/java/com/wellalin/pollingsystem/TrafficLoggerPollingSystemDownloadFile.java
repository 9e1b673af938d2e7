/*
 * Pairs a file name with a final download folder and an optional temporary folder, building each
 * path fresh on every call; mkdirs creates the parent folders both need.
 */
package com.wellalin.pollingsystem;

import java.io.File;

public class TrafficLoggerPollingSystemDownloadFile {
	private final File tempDownloadDir;
	private final File downloadDir;
	private final String fileName;
	public TrafficLoggerPollingSystemDownloadFile(File downloadDir, File tempDownloadDir, String fileName) {
		this.tempDownloadDir = tempDownloadDir;
		this.downloadDir =  downloadDir;
		this.fileName = fileName;
	}
	public File getTempDownload(){
		return new File(tempDownloadDir, fileName);
	}
	public File getDownloadFile(){
		return new File(downloadDir, fileName);
	}
	public void mkdirs(){
		getDownloadFile().getParentFile().mkdirs();
		// With no temp folder, only the final path's parent is created.
		if(tempDownloadDir != null){
			getTempDownload().getParentFile().mkdirs();
		}
	}
	/**
	 * Wraps one destination file, split into its parent and name, in a one-element array with no
	 * temp folder.
	 */
	public static TrafficLoggerPollingSystemDownloadFile[] createOneWithNoTempDir(File destFile){
		TrafficLoggerPollingSystemDownloadFile[] result = new TrafficLoggerPollingSystemDownloadFile[1];
		result[0] = new TrafficLoggerPollingSystemDownloadFile(destFile.getParentFile(), null, destFile.getName());
		return result;
	}
	
}
