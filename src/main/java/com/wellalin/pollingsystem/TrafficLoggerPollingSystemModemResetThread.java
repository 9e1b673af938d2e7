package com.wellalin.pollingsystem;

import com.peldavia.sierrawireless.SierraWirelessModem;
import com.wellalin.pollingsystem.db.EnumAutoPollAction;
import com.wellalin.pollingsystem.db.EnumLoggerStatus;

public class TrafficLoggerPollingSystemModemResetThread extends TrafficLoggerPollingSystemThread {
	
	public TrafficLoggerPollingSystemModemResetThread(DeviceInteractiveConnection conn, TrafficLoggerPollingSystem.TrafficLoggerPollingSystemCallBack callback, int index) {
		super(conn, callback, index);
	}
	
	@Override
	public void run() {
		// The early returns report nothing to the callback and mark no completion or failure.
		TrafficLoggerPollingEntry e = super.connection.getEntry();
		
		// most times we will not be doing anything
		if (!e.status.wasLastMessageFailure())
			return;
		
		// only TCP/IP connections are reset
		if (!e.isTCP_IP())
			return;
		
		// something has happened and the logger or modem has failed at some stage
		if (e.getConnectionDetails().hasModemDetails()) {
			SierraWirelessModem modem = new SierraWirelessModem();
			callback.pollingEvent(this, TrafficLoggerPollingSystem.PollingEvents.CONNECTING, "connecting to modem", null);
			// doConnect only keeps the modem's details: reset makes the connection, inside the try,
			// so an unreachable modem is reported as a failed reset.
			modem.doConnect(e.getConnectionDetails().modemDetails);
			try {
				modem.reset();
				// Success is reported to the callback as a reset ready for a download.
				callback.resetToDownload(this, EnumLoggerStatus.MODEM_RESET_SUCCESS, null);
				super.connection.getEntry().completedNormally();;
			}
			catch (Exception ex) {
				callback.pollingHiccup(this, EnumLoggerStatus.MODEM_RESET_FAILED, EnumAutoPollAction.download, ex);
				super.connection.getEntry().failedToComplete(ex);
			}
		}
	}
}
