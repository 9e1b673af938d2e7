/*
 * Reads a logger's status and passes it to the callback's logStatus, allowing up to the configured
 * number of attempts. Each attempt connects and then disconnects in a finally. A logger without
 * status support uses up an attempt, and a successful read breaks out of the loop. Any exception
 * ends the run with pollingEnded carrying the error and failedToComplete; otherwise pollingEnded
 * gets null and the entry completes normally.
 */
package com.wellalin.pollingsystem;

import com.wellalin.pollingsystem.db.EnumAutoPollAction;

/**
 * Reads the logger status and passes it to the callback.
 */
public class TrafficLoggerPollingSystemInfoThread extends TrafficLoggerPollingSystemThread {
	private final int MAX_CONNECTION_ATTEMPTS;
	
	public TrafficLoggerPollingSystemInfoThread(TrafficLoggerPollingSystemConfig config, DeviceInteractiveConnection conn, TrafficLoggerPollingSystem.TrafficLoggerPollingSystemCallBack callback, int callID) {
		super(conn, callback, callID);
		this.MAX_CONNECTION_ATTEMPTS = config.numberOfConnectionAttemptsPerTry;
	}

	@Override
	public void run() {
		boolean endedNormally = true;
		int connectionAttempts = 0;
		
		try {
			// With a limit of 3 and no status support, the loop connects and disconnects three
			// times and still ends normally without a status. With a limit of zero or less, no
			// connection is made at all.
			while (connectionAttempts < MAX_CONNECTION_ATTEMPTS) {
				connectionAttempts++;
				callback.pollingEvent(this, TrafficLoggerPollingSystem.PollingEvents.CONNECTING, null, null);
				
				TrafficLogger logger = super.connection.getLogger();
				logger.connect(super.connection.getEntry());
				
				try {
					// without status support the next attempt is made
					if (!logger.getInfo().supports_getLoggerStatus)
						continue;
					LoggerStatus status = logger.getLoggerStatus();
					callback.logStatus(this, status);
				}
				finally {
					super.connection.getLogger().disconnect();
				}
				// Reached only after the status has been logged.
				break;
			}
		}
		catch (TrafficLoggerConnectionException tlce) {
			// this is fine but means a failed connection
			endedNormally = false;
			// Reported under the download action, like the general catch below.
			callback.pollingEnded(this, EnumAutoPollAction.download, tlce);
			super.connection.getEntry().failedToComplete(tlce);
		}
		catch (Exception ex) {
			endedNormally = false;
			callback.pollingEnded(this, EnumAutoPollAction.download, ex);
			super.connection.getEntry().failedToComplete(ex);
		}
		if (endedNormally) {
			callback.pollingEnded(this, EnumAutoPollAction.download, null);
			super.connection.getEntry().completedNormally();
		}
	}
}
