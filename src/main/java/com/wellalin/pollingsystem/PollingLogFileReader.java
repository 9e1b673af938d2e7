/*
 * Log source read in two steps: init, then readAll to a listener.
 */
package com.wellalin.pollingsystem;

public interface PollingLogFileReader
{
	void init(Object info) throws Exception;
	void readAll(LogFileReaderListener listener) throws Exception;
	
}
