/*
 * Writes a new station id, taken from the first argument, to the logger of the current connection.
 * It then prints a confirmation containing that id against the connection's entry.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.DeviceInteractiveConnection;
import com.wellalin.pollingsystem.EnumLanguage;
import com.vaultagemedia.apputils.ConsoleCommand;

public class CMD_SetProgrammableAddress extends PollingSystemConsoleCommand {

	public CMD_SetProgrammableAddress() {
		info = new ConsoleCommand.ConsoleCommandInfo("setid", "Set the station id of the current device", new String[] { "setid 123456" }, null, null, commandGroup());
	}

	protected void doPerform(PollingSystemBaseCommander application , PollingSystemOutputConsole out , User user , String[] params) throws Exception {
		DeviceInteractiveConnection conn = application.getConnection();

		String newStationId = params[0];
		// The confirmation is printed only after setStationId returns, so an exception from the
		// device skips it.
		conn.getLogger().setStationId(newStationId);
		out.printData(EnumLanguage.DEV_SET_PROGRAMMABLE_ADDRESS , user , conn.getEntry() , newStationId);
	}

	protected boolean requiresStation() {
		return true;
	}
}
