/*
 * Declares a file-posting service: it is set up by init from the system config, and sendFiles
 * reports events through PostingActivityCallBack.
 */
package com.wellalin.pollingsystem;

import java.io.File;

public interface PollingFilePosting
{
	void init(TrafficLoggerPollingSystemConfig config) throws Exception;
	void sendFiles(TrafficLoggerPollingEntry entry, int maxFilesSend, File rootDir, File[] f, PostingActivityCallBack callBack);
	boolean ready();
	void kill() throws InterruptedException;
	
	public interface PostingActivityCallBack 
	{
		void pollingEvent(String event, Object info);
	}
}
