package com.wellalin.pollingsystem;

/**
 * Listener for the LogFileReader operation. 
 * Do not use this interface directly; this is an internal class.
 * <br>It abstracts down the Polling File into Traffic Events and includes an optional batchID
 *
 */
public interface LogFileReaderListener {
	/**
	 * @return a unique batch ID. Same batchID is to be used for each FileRead operation
	 */
	public int getBatchID();
	
	/**
	 * Listen to each Traffic Event read, construct an event to be stored externally!
	 * @param ev the event read
	 * @throws Exception if the event cannot be handled
	 */
	public void eventRead(PollingLogFileEvent ev) throws Exception;
	
	/**
	 * Close any resources i.e. physical database connection?
	 * @throws Exception if closing fails
	 */
	public void close() throws Exception;
}
