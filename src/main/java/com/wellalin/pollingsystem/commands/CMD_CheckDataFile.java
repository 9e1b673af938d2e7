/*
 * Console command that counts the files in a device's destination folder whose last-modified time
 * falls on a given day. It finds the registered entry for the given ID, builds the folder name
 * from the entry's filename convention, and filters that folder's listing by date before printing
 * the count.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.traffic.common.TimeUtils;
import com.vaultagemedia.apputils.ConsoleCommand;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;

public class CMD_CheckDataFile extends PollingSystemConsoleCommand {

    /**
     * The same pattern both parses the date argument and formats it back for the message, so
     * "2023/5/7" is echoed as "2023/05/07".
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

    public CMD_CheckDataFile() {
        info = new ConsoleCommand.ConsoleCommandInfo("checkdatafile",
                "Verify locations of files from external polling sources",
                new String[] {"checkdatafile abc yyyy/MM/dd"},
                null,
                new String[] {"Verify files coming from external polling sources have " +
                        "been put where they should be by checking the files modified date."
                },
                commandGroup());
    }

    @Override
    protected void doPerform(PollingSystemBaseCommander application, PollingSystemOutputConsole out, User user, String[] params) throws Exception {
        String newStationId = params[0];

        TrafficLoggerPollingEntry entry = application.getConfig().getDeviceConfiguration().getByDeviceID(newStationId);
        // An unregistered ID is reported as SYS_ENTRY_NOT_REGISTERED; the steps below dereference
        // entry.
        if (entry == null) throwException(EnumLanguage.SYS_ENTRY_NOT_REGISTERED, user, new Object[]{newStationId});

        // The convention is formatted with no data file and index 0, so the name depends only on
        // the entry.
        String fileName = entry.getFilenameConvention().format(entry, null,0);
        FileDateFilter myFF = new FileDateFilter(sdf.parse(params[1]).getTime());


        File rootDir = new File(entry.getDestinationFolder(), fileName);
        // Creates the folder if absent so listFiles sees a directory; for a path that is not a
        // directory listFiles returns null rather than an array.
        rootDir.mkdirs();

        File[] filteredFiles = rootDir.listFiles(myFF);

        out.printData(EnumLanguage.SYS_CHECKDATE_FILE, user, application.getConfig().getDeviceConfiguration().getByDeviceID(newStationId), new Object[]{filteredFiles.length, sdf.format(sdf.parse(params[1]))});
    }

    @Override
    protected boolean requiresStation() {
        return false;
    }

    private static class FileDateFilter implements FileFilter {

        private long date;

        public FileDateFilter(long date)  {
            this.date = date;
        }


        @Override
        public boolean accept(File pathname) {
            // Compares days with TimeUtils.areSameDay, so any modification time during the parsed
            // day matches, not just its midnight.
            return TimeUtils.areSameDay(pathname.lastModified(),  date);
        }

    }
}
