/*
 * Console command "remote" that runs a device-specific command on the current connection's logger
 * and prints what it returns. The argument "help" instead asks the logger to fill a list of help
 * items. Both paths funnel their result through printResult, which prints one line per element of
 * a List or String array, or a single line otherwise.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.CommandHelpItem;
import com.wellalin.pollingsystem.DeviceInteractiveConnection;
import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.vaultagemedia.apputils.ConsoleCommand;
import com.vaultagemedia.apputils.ProgressMeter;

import java.util.ArrayList;
import java.util.List;

public class CMD_ExtendedCommand extends PollingSystemConsoleCommand {

    public CMD_ExtendedCommand() {
        info = new ConsoleCommand.ConsoleCommandInfo("remote",
                "Execute a device specific command on the current device",
                new String[] {
                        "remote command"
                },
                null, null,
                commandGroup());
        
    }

    @Override
    protected void doPerform(PollingSystemBaseCommander application, PollingSystemOutputConsole out, User user, String[] params) throws Exception {
        DeviceInteractiveConnection conn = application.getConnection();

        // Only an exact, case-sensitive "help" as the first argument takes this path; params must
        // have at least one element.
        if (params[0].equals("help")) {
            List<CommandHelpItem> help = new ArrayList<CommandHelpItem>();
            conn.getLogger().getExtendedCommandHelp(help);
            // The help list is a List, so each CommandHelpItem is printed as its own line.
            printResult(conn.getEntry(), help, out, user);
            return;
        }

        ProgressMeter meter = super.newProgressMeter(user, conn.getEntry());

        // The full params array, including the command word itself, is passed to the logger along
        // with a progress meter.
        Object result = conn.getLogger().runExtendedCommand(params, meter);

        printResult(conn.getEntry(), result, out, user);
    }

    private void printResult(TrafficLoggerPollingEntry entry, Object result, PollingSystemOutputConsole out, User user) {
        if (result instanceof List) {
            iterateList((List) result, entry, user, out);
        } else if (result instanceof String[]) {
            iterateStringArray((String[]) result, entry, user, out);
        } else {
            // A null result prints as an empty message so the user still sees that the command
            // ran.
            out.printData(EnumLanguage.DEV_EXTENDEDCOMMAND_RUN, user, entry, (result != null ? result : ""));
        }
    }

    private void iterateStringArray(String[] data, TrafficLoggerPollingEntry entry, User user, PollingSystemOutputConsole out) {
        for (int i = 0; i < data.length; i++) {
            // Null array elements are skipped, while iterateList prints every element including
            // nulls.
            if (data[i] != null) {
                out.printData(EnumLanguage.DEV_EXTENDEDCOMMAND_RUN, user, entry, data[i]);
            }
        }
    }

    private void iterateList(List data, TrafficLoggerPollingEntry entry, User user, PollingSystemOutputConsole out) {
        for (int i = 0; i < data.size(); i++) {
            out.printData(EnumLanguage.DEV_EXTENDEDCOMMAND_RUN, user, entry, data.get(i));
        }
    }

    @Override
    protected boolean requiresStation() {
        return true;
    }
}
