/*
 * Lists each communications port the wrapper factory reports, printing its name and current owner
 * through the language message for a found port. When no port is found, it reports an error that
 * names the files the factory lists as essential, so the operator can check that they are present.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.EnumLanguage;
import com.vaultagemedia.apputils.ConsoleCommand;

import java.io.File;

import dorrolia.CommPortIdentifierWrapper;
import dorrolia.WrapperFactory;

public class CMD_ScanCOMPorts extends PollingSystemConsoleCommand {

	public CMD_ScanCOMPorts() {
		info = new ConsoleCommand.ConsoleCommandInfo("comscan", "Scan for active communications ports", new String[] { "comscan" }, null, null, commandGroup());
	}

	protected void doPerform(PollingSystemBaseCommander application , PollingSystemOutputConsole out , User user , String[] params) throws Exception {
		int found = 0;
		Iterable<CommPortIdentifierWrapper> pList = WrapperFactory.getAllPortIdentifiers();
		
		for (CommPortIdentifierWrapper cpi : pList) {
			out.printData(EnumLanguage.SYS_COMPORT_FOUND , user , null , new String[] { cpi.getName() , cpi.getCurrentOwner() });
			found++;
		}

		// The file list is built as quoted absolute paths joined by a comma and space, so two
		// files give 'A', 'B'. If the factory lists no files, the message is only No ports found!
		if (found == 0) {
			File[] essentialFiles = WrapperFactory.getEssentialFiles();
			StringBuilder f = new StringBuilder();
			for (int i = 0 ; i < essentialFiles.length ; i++) {
				if (i > 0) {
					f.append(", ");
				}
				f.append("'");
				f.append(essentialFiles[i].getAbsolutePath());
				f.append("'");
			}
			StringBuilder msg = new StringBuilder("No ports found!");
			if (f.length() > 0) {
				msg.append(" Ensure the following files exist: ");
				msg.append(f);
			}
			out.printOther("comscan", user, new Exception(msg.toString()));
		}
	}

	protected boolean requiresStation() {
		return false;
	}
}
