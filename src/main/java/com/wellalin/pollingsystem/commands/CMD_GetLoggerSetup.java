/*
 * Console command "getsetup" that prints the current device logger's setup, one line per string
 * the logger returns.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.DeviceInteractiveConnection;
import com.wellalin.pollingsystem.EnumLanguage;
import com.vaultagemedia.apputils.ConsoleCommand;

public class CMD_GetLoggerSetup extends PollingSystemConsoleCommand {

    public CMD_GetLoggerSetup() {
        info = new ConsoleCommand.ConsoleCommandInfo("getsetup",
                "Retrieve traffic binning information for the current device",
                new String[] {"getsetup"},
                null, null,
                commandGroup());
    }

    @Override
    protected void doPerform(PollingSystemBaseCommander application, PollingSystemOutputConsole out, User user, String[] params) throws Exception {
        DeviceInteractiveConnection conn = application.getConnection();
        String[] result = conn.getLogger().getLoggerSetup();

        // A null result from the logger prints nothing, the same as an empty array.
        if (result != null) for (int i = 0; i < result.length; i++) {
            out.printData(EnumLanguage.DEV_LOGGERCONFIG, user, conn.getEntry(), result[i]);
        }
    }

    @Override
    protected boolean requiresStation() {
        return true;
    }
}
