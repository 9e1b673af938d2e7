/*
 * Checks each configured device entry by creating a fresh logger for its device format,
 * connecting, printing success with the client station id, and disconnecting. Any exception for an
 * entry prints a failure line for that entry, and the loop moves on to the next one.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerFactory;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntryList;
import com.vaultagemedia.apputils.ConsoleCommand;

public class CMD_ValidateEntries extends PollingSystemConsoleCommand {

	public CMD_ValidateEntries() {
		info = new ConsoleCommand.ConsoleCommandInfo("validate", "Validates entries by connecting to each device in turn", new String[] { "validate" }, null, new String[] { "Only failures are listed" }, commandGroup());
	}

	protected void doPerform(PollingSystemBaseCommander application , PollingSystemOutputConsole out , User user , String[] params) throws Exception {
		TrafficLoggerPollingEntryList entries = application.getConfig().getDeviceConfiguration();

		for (TrafficLoggerPollingEntry e : entries) {
			try {
				// A new logger is made for each entry, so no connection state carries over between
				// devices.
				TrafficLogger logger = TrafficLoggerFactory.newTrafficLogger(e.deviceFormat, false);
				logger.connect(e);
				out.printData(EnumLanguage.SYS_CONNECTION_SUCCESSFUL , user , e , e.getClientStationId());
				logger.disconnect();
			} catch (Exception ex) {
				// The exception itself is dropped; only the entry and the failure message are
				// printed.
				out.printData(EnumLanguage.SYS_CONNECTION_FAILED , user , e , null);
			}
		}
	}

	protected boolean requiresStation() {
		return false;
	}
}
