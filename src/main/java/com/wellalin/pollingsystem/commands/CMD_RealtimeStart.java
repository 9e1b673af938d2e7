/*
 * Console command "rts" that starts a real-time connection to a registered device through the
 * application's realTime component. It first runs the security manager's connect check, then
 * requires a registered entry and an unlocked resource, and prints success after starting. An
 * optional second argument enables debug output.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.vaultagemedia.apputils.ConsoleCommand;

public class CMD_RealtimeStart extends PollingSystemConsoleCommand {

    public CMD_RealtimeStart() {
        info = new ConsoleCommand.ConsoleCommandInfo("rts",
                "Start a real time connection to a device",
                new String[] {"rts 123456 true"},
                null, null,
                commandGroup());
    }

    @Override
    protected void doPerform(PollingSystemBaseCommander application, PollingSystemOutputConsole out, User user, String[] params) throws Exception {
        String newStationId = params[0];
        boolean printDebug = false;
        try {
            // A missing second argument throws ArrayIndexOutOfBoundsException, which is caught so
            // debug stays false; any text other than "true" also gives false.
            printDebug = Boolean.parseBoolean(params[1]);
        } catch (Exception e) {
            // debug flag is optional
        }

        // The permission check runs before the lookup, so an unauthorised user is refused even for
        // an unknown ID.
        application.getSecurityManager().checkConnect(user, newStationId);

        TrafficLoggerPollingEntry entry = application.getConfig().getDeviceConfiguration().getByDeviceID(newStationId);

        if (entry == null) throwException(EnumLanguage.SYS_ENTRY_NOT_REGISTERED, user, new Object[]{newStationId});

        if (application.resourceIsLocked(entry.getResourceLock())) throwException(EnumLanguage.SYS_RESOURCE_LOCKED, user, new Object[]{newStationId});

        // The current station ID is not changed, unlike cd.
        application.realTime.startConnection(entry, newStationId, printDebug);

        out.printData(EnumLanguage.SYS_CONNECTION_SUCCESSFUL, user, entry, newStationId);

    }

    @Override
    protected boolean requiresStation() {
        return false;
    }
}
