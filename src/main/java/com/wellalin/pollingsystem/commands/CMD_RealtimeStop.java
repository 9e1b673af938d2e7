/*
 * Stops the real time connection of the station id given as the first argument. The security
 * manager's connect check for the user and that station runs before the real time manager is asked
 * to stop it.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.vaultagemedia.apputils.ConsoleCommand;

public class CMD_RealtimeStop extends PollingSystemConsoleCommand {

	public CMD_RealtimeStop() {
		info = new ConsoleCommand.ConsoleCommandInfo("rtsx", "Stop a real time connection to a device", new String[] { "rtsx 123456" }, null, null, commandGroup());
	}

	protected void doPerform(PollingSystemBaseCommander application , PollingSystemOutputConsole out , User user , String[] params) throws Exception {
		String stationId = params[0];
		application.getSecurityManager().checkConnect(user, stationId);
		
		// This is reached only once checkConnect returns, so a check that throws leaves the
		// connection running.
		application.realTime.stopConnection(stationId);
	}

	protected boolean requiresStation() {
		return false;
	}
}
