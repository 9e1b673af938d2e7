/*
 * Console command "ls" that prints device entries. With -c it prints the device ID of each open
 * connection, one message each; otherwise it formats every configured entry into a line and prints
 * them as one group.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.DeviceInteractiveConnection;
import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.vaultagemedia.apputils.ConsoleCommand;

public class CMD_ListStations extends PollingSystemConsoleCommand {

    public CMD_ListStations() {
        info = new ConsoleCommand.ConsoleCommandInfo("ls",
                "List device entries",
                new String[] {"ls -c"},
                null, new String[] {"Passing the -c switch will only print entries that are connected"},
                commandGroup());
    }

    @Override
    protected void doPerform(PollingSystemBaseCommander application, PollingSystemOutputConsole out, User user, String[] params) throws Exception {
        if (hasSwitch(params, "-c")) {
            // The array is only filled in; the output is the printData call inside the loop.
            String[] mounts = new String[application.numberOfConnections()];
            for (int i = 0; i < mounts.length; i++) {
                DeviceInteractiveConnection conn = application.getConnection(i);
                mounts[i] = conn.getEntry().getConnectionDetails().deviceID;

                out.printData(EnumLanguage.SYS_CONNECTED_TO, user, null, mounts[i]);
            }
            return;
        }

        int i = 0;
        // Sized by size() and filled by iteration, so the loop relies on the configuration
        // yielding exactly size() entries.
        String[] ids = new String[application.getConfig().getDeviceConfiguration().size()];
        for (TrafficLoggerPollingEntry entry: application.getConfig().getDeviceConfiguration()) {
            ids[i++] = toListString(entry);
        }

        // Each string fills the "{0}" pattern, giving one line per entry in configuration order.
        out.printDataGroup(null, "{0}", "stationid", ids);

    }

    private String toListString(TrafficLoggerPollingEntry entry) {
        // Builds "deviceID group format address" separated by single spaces, e.g. "123456 north
        // fmt host".
        StringBuilder result = new StringBuilder();
        result.append(entry.getConnectionDetails().deviceID);
        result.append(' ');
        result.append(entry.getGroupName());
        result.append(' ');
        result.append(entry.deviceFormat);
        result.append(' ');
        result.append(entry.getConnectionDetails().getAddress());
        return result.toString();
    }

    @Override
    protected boolean requiresStation() {
        return false;
    }
}
