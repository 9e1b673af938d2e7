/*
 * Console command "ping" that checks whether a registered device answers. It creates a throwaway
 * logger for the entry's format and asks it to ping; the logger is not registered as a connection
 * and the current station is unchanged.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerFactory;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.vaultagemedia.apputils.ConsoleCommand;

public class CMD_Ping extends PollingSystemConsoleCommand {

    public CMD_Ping() {
        info = new ConsoleCommand.ConsoleCommandInfo("ping",
                "Pings a device to ensure it is able to communicate",
                new String[] {"ping abc"},
                null, null,
                commandGroup());
    }

    @Override
    public void doPerform(PollingSystemBaseCommander application, PollingSystemOutputConsole out, User user, String[] params) throws Exception {
        String newStationId = params[0];

        TrafficLoggerPollingEntry entry = application.getConfig().getDeviceConfiguration().getByDeviceID(newStationId);
        // An unregistered ID is reported as SYS_ENTRY_NOT_REGISTERED; the steps below dereference
        // entry.
        if (entry == null) throwException(EnumLanguage.SYS_ENTRY_NOT_REGISTERED, user, new Object[]{newStationId});

        TrafficLogger logger = TrafficLoggerFactory.newTrafficLogger(entry.deviceFormat, false);

        boolean result = logger.pingLogger(entry);

        if (result) {
            out.printData(EnumLanguage.SYS_CONNECTION_SUCCESSFUL, user, entry, newStationId);
        } else {
            // The whole params array, not just the station ID, is passed to the no-response
            // message.
            out.printData(EnumLanguage.DEV_NO_RESPONSE, user, entry, params);
        }
    }

    @Override
    protected boolean requiresStation() {
        return false;
    }

}
