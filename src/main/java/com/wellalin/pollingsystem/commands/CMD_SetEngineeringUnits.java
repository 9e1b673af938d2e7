/*
 * Sets the engineering units on the logger of the application's current connection from the first
 * argument.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.EnumLoggerUnits;
import com.wellalin.pollingsystem.TrafficLogger;
import com.vaultagemedia.apputils.ConsoleCommand;

public class CMD_SetEngineeringUnits extends PollingSystemConsoleCommand {

	public CMD_SetEngineeringUnits() {
		info = new ConsoleCommand.ConsoleCommandInfo("setunits", "Set the engineering units of the current device", new String[] { "setunits us" }, null, null, commandGroup());
	}

	protected void doPerform(PollingSystemBaseCommander application , PollingSystemOutputConsole out , User user , String[] params) throws Exception {
		TrafficLogger logger = application.getConnection().getLogger();

		// Any value starting with m selects metric, so m, metric and mm all work. Only the exact
		// string us selects US customary, and any other value leaves the units unchanged.
		if (params[0].startsWith("m")) {
			logger.setEngineeringUnits(EnumLoggerUnits.METRIC);
		}
		if (params[0].equals("us")) {
			logger.setEngineeringUnits(EnumLoggerUnits.US_CUSTOMARY);
		}
	}

	protected boolean requiresStation() {
		return true;
	}
}
