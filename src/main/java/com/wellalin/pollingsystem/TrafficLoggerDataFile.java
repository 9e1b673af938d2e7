package com.wellalin.pollingsystem;

/**
 * This is details of a logger file.  
 */
public interface TrafficLoggerDataFile{
	
	/**
	 * what is the name of the data file
	 * @return
	 */
	public String getName();
	
	
	/**
	 * get the time stamp of the first record.  
	 */
	public long getFirstDate();
	
	
	/**
	 * get the number of bytes inside the file
	 * @return
	 */
	public long size();
	
	
	
	/**
	 * get the number of records in the file
	 */
	public int numberOfRecords();

	
	/**
	 * how many landing times in this data file.
	 */
	public int numberOfLandedFiles();
	
	
	/**
	 * what this file contains
	 * @return
	 */
	public String getFileType();

}
