/*
 * Reuses the FTP polling logger's behaviour but describes itself as an SFTP download logger and
 * supplies an SFTP-backed connection for it.
 */
package com.wellalin.sftp.polling;

import com.wellalin.ftp.polling.FTPPollingLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnection;
import com.wellalin.pollingsystem.TrafficLoggerInfo;

public class SftpPollingLogger
	extends FTPPollingLogger { 
	@Override
	public TrafficLoggerInfo   getInfo() {
		TrafficLoggerInfo result = new TrafficLoggerInfo("SFTP Download", "Wellalin", "1");
		result.setSupportedOperations(false, true);
		
		return result;
	}

	@Override
	protected TrafficLoggerConnection newConn() {
		return new TrafficLoggerSFTPConnection();
	}
}
