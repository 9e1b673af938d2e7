/*
 * Console command that disconnects a device's logger and removes its connection from the
 * application. The device is the one named in the first argument or, without arguments, the
 * current station.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.TrafficLogger;
import com.vaultagemedia.apputils.ConsoleCommand;

public class CMD_Disconnect extends PollingSystemConsoleCommand {

    public CMD_Disconnect() {
        info = new ConsoleCommand.ConsoleCommandInfo("disconnect",
                "Disconnect from a polling device",
                new String[] {"disconnect <deviceId>"},
                null, new String[] {"If no deviceId is specified, disconnects from the current device"},
                commandGroup());
    }

    @Override
    protected void doPerform(PollingSystemBaseCommander application, PollingSystemOutputConsole out, User user, String[] params) throws Exception {
        String stationId = null;
        if (params.length > 0) {
            stationId = params[0];
        } else {
            stationId = application.getStationId();
        }

        // With no argument and no current station the command ends without output.
        if (stationId == null) return;

        TrafficLogger logger = application.getConnection(stationId).getLogger();
        // Disconnect runs before removal; if it throws, removeConnection is not reached and the
        // connection stays registered.
        logger.disconnect();
        application.removeConnection(stationId);
    }

    @Override
    protected boolean requiresStation() {
        return true;
    }
}
