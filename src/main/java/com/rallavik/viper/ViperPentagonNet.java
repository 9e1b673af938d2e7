package com.rallavik.viper;

import com.wellalin.ftp.polling.TrafficLoggerFTPConnection;
import com.wellalin.wimshot.ConnectionDetails;

public class ViperPentagonNet {
	
	private TrafficLoggerFTPConnection ftp = new TrafficLoggerFTPConnection();
	
	/**
	 * The number of hours we should change the time by.
	 */
	public int timezoneOffsetHours;
	/**
	 * The number of minutes we should change the time by.
	 */
	public int timezoneOffsetMins;

	/**
	 * Connect and change to the correct directory 
	 * 
	 * @param connectionDetails The {@link ConnectionDetails} used to connect.
	 * @throws Exception
	 */
	public void connect(ConnectionDetails connectionDetails) throws Exception{
		ftp.connect(connectionDetails);
		// With no remote folder, the session stays in the directory the FTP login starts in.
		if (connectionDetails.remoteFolder != null){
			ftp.cd(connectionDetails.remoteFolder);
		}
	}
	
}
