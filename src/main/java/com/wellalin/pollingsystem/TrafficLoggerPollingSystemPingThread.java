/*
 * Pings a logger once through its connection and reports the outcome with PINGING events before
 * and after. On success the entry is completed and pollingEnded gets null. On failure a
 * HOST_NOT_ALIVE connection exception is built from the entry's connection details and passed to
 * both failedToComplete and pollingEnded.
 */
package com.wellalin.pollingsystem;

import com.wellalin.pollingsystem.db.EnumAutoPollAction;

public class TrafficLoggerPollingSystemPingThread extends TrafficLoggerPollingSystemThread {

	public TrafficLoggerPollingSystemPingThread(DeviceInteractiveConnection conn, TrafficLoggerPollingSystem.TrafficLoggerPollingSystemCallBack callback, int index) {
		super(conn, callback, index);
	}
	
	@Override
	public void run() {
		callback.pollingEvent(this, TrafficLoggerPollingSystem.PollingEvents.PINGING, null, null);
		
		boolean pingResult = super.connection.getLogger().pingLogger(super.connection.getEntry());
		if (pingResult) {
			callback.pollingEvent(this, TrafficLoggerPollingSystem.PollingEvents.PINGING, "successful", null);
			// In both branches the entry is updated before pollingEnded is called.
			super.connection.getEntry().completedNormally();
			callback.pollingEnded(this, EnumAutoPollAction.ping, null);
		}
		else {
			// The failure event carries an Exception where the success event carries a string.
			callback.pollingEvent(this, TrafficLoggerPollingSystem.PollingEvents.PINGING, new Exception("failed"), null);
			TrafficLoggerConnectionException tlce = new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.HOST_NOT_ALIVE, super.connection.getEntry().getConnectionDetails(), null);
			super.connection.getEntry().failedToComplete(tlce);
			callback.pollingEnded(this, EnumAutoPollAction.ping, tlce);
		}

	}
}
