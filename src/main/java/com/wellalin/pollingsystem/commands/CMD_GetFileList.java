/*
 * Console command "dir" that lists the names of the data files waiting on the current device,
 * using a normal, non-quick listing.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.DeviceInteractiveConnection;
import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.vaultagemedia.apputils.ConsoleCommand;

public class CMD_GetFileList extends PollingSystemConsoleCommand {

    public CMD_GetFileList() {
        info = new ConsoleCommand.ConsoleCommandInfo("dir",
                "Obtain information about files on the current device",
                new String[] {"dir"},
                null, null,
                commandGroup());
    }

    @Override
    protected void doPerform(PollingSystemBaseCommander application, PollingSystemOutputConsole out, User user, String[] params) throws Exception {
        DeviceInteractiveConnection conn = application.getConnection();
        TrafficLoggerDataFile[] files = conn.getLogger().getDataFilesWaiting(false);

        // An empty array prints nothing.
        for (TrafficLoggerDataFile f : files) {
            out.printData(EnumLanguage.DEV_REMOTE_FILE, user, conn.getEntry(), f.getName());
        }
    }

    @Override
    protected boolean requiresStation() {
        return true;
    }
}
