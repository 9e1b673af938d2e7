/*
 * Console command "cd" that makes a device the current station, opening a connection first if none
 * exists for it. The user must pass the security manager's connect check and the entry must be
 * registered and its resource unlocked. A new logger is connected, wrapped in a
 * DeviceInteractiveConnection and registered with the application before the station ID is
 * switched.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.DeviceInteractiveConnection;
import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerFactory;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.vaultagemedia.apputils.ConsoleCommand;

public class CMD_Connect extends PollingSystemConsoleCommand {

    public CMD_Connect() {
        info = new ConsoleCommand.ConsoleCommandInfo("cd",
                "Connect to a device",
                new String[] {"cd 123456"},
                null, null,
                commandGroup());
    }

    @Override
    protected void doPerform(PollingSystemBaseCommander application, PollingSystemOutputConsole out, User user, String[] params) throws Exception {
        String newStationId = params[0];

        application.getSecurityManager().checkConnect(user, newStationId);

        // An existing connection is reused: the command then only switches the current station.
        if (!application.containsConnection(newStationId)) {
            TrafficLoggerPollingEntry entry = application.getConfig().getDeviceConfiguration().getByDeviceID(newStationId);

            if (entry != null) {
                // A locked resource is reported as SYS_RESOURCE_LOCKED before any logger is
                // created.
                if (application.resourceIsLocked(entry.getResourceLock())) throwException(EnumLanguage.SYS_RESOURCE_LOCKED, user, new Object[]{newStationId});

                TrafficLogger logger = TrafficLoggerFactory.newTrafficLogger(entry.deviceFormat, false);
                try {
                    logger.connect(entry);
                } catch (Exception ex) {
                    try {
                        // Disconnect releases whatever the failed connect opened; its own error is
                        // swallowed so the caller sees the connect failure.
                        logger.disconnect();
                    } catch (Exception e) {
                        // the connect failure is rethrown below
                    }
                    throw ex;
                }

                DeviceInteractiveConnection con = new DeviceInteractiveConnection(
                        logger,
                        entry,
                        user);
                // The connection is registered only after connect succeeded, so a failed connect
                // leaves nothing registered.
                application.addConnection(con);

                out.printData(EnumLanguage.SYS_CONNECTION_SUCCESSFUL, user, entry, newStationId);
            } else {
                throwException(EnumLanguage.SYS_ENTRY_NOT_REGISTERED, user, new Object[]{newStationId});
            }


        }

        // Reached both for a fresh connection and for an existing one.
        application.setStationId(newStationId);
    }

    @Override
    protected boolean requiresStation() {
        return false;
    }
}
