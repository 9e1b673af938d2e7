/*
 * Console command "download" that fetches every data file waiting on the current device into its
 * destination folder. For each waiting file it builds one target per landed file, named by the
 * connection's filename convention, creates their folders, then retrieves the data with a fresh
 * progress meter. The isQuickPoll hook selects normal or quick polling for both the listing and
 * the retrieval, and subclasses override it.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.PollingFilenameConvention;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemDownloadFile;
import com.vaultagemedia.apputils.ConsoleCommand;
import com.vaultagemedia.apputils.ProgressMeter;

public class CMD_GetFile extends PollingSystemConsoleCommand {

    /**
     * Default for the optional first argument, which decides whether the device deletes files
     * after download.
     */
    protected final boolean DEFAULT_DELETE = false ;

    public CMD_GetFile() {
        info = new ConsoleCommand.ConsoleCommandInfo("download",
                "Download all available files from the current device",
                new String[] {
                        "download true"
                },
                null,
                new String[] {
                        "Downloads files using the destination folder and naming convention specified in the entry register",
                        "The default value for delete is false"},
                commandGroup());
    }


    @Override
    protected void doPerform(PollingSystemBaseCommander application, PollingSystemOutputConsole out, User user, String[] params) throws Exception {

        String d = getParam(params, 0, Boolean.toString(DEFAULT_DELETE) ) ;
        // Boolean.parseBoolean yields true only for "true" in any case, so "yes" or "1" mean no
        // deletion.
        boolean deleteAfterDownload = Boolean.parseBoolean(d) ;

        // The entry comes from the configuration by current station ID, while the landed file
        // names below use the connection's own entry.
        TrafficLoggerPollingEntry entry = application.getConfig().getDeviceConfiguration().getByDeviceID(application.getStationId());

        PollingFilenameConvention pfc = application.getConnection().getFilenameConvention();

        // Reported as SYS_NO_FILENAME; the loop below calls pfc.format on every target.
        if (pfc == null) super.throwException(EnumLanguage.SYS_NO_FILENAME, user, new String[]{entry.getDeviceID()});


        TrafficLogger logger = application.getConnection().getLogger();

        TrafficLoggerDataFile[] loggerDataFiles = logger.getDataFilesWaiting(isQuickPoll() ) ;

        for (int i=0; i<loggerDataFiles.length; i++) {
            // Timing starts before the targets are prepared, so the reported time also covers
            // naming and folder creation.
            long startTime = System.currentTimeMillis();

            // One remote data file can land as several local files; each gets its own index in the
            // filename convention.
            int numberOfLandedFiles = loggerDataFiles[i].numberOfLandedFiles();

            TrafficLoggerPollingSystemDownloadFile[] filesReturned = new TrafficLoggerPollingSystemDownloadFile[numberOfLandedFiles];

            for (int idx=0; idx<filesReturned.length; idx++) {
                // The index idx lets the convention give each landed file a distinct name, e.g.
                // indexes 0 and 1 for a file that lands as two.
                String newLandedFilename = pfc.format(application.getConnection().getEntry(), loggerDataFiles[i], idx);

                filesReturned[idx] = new TrafficLoggerPollingSystemDownloadFile(application.getConnection().getEntry().getDestinationFolder(),
                        application.getConnection().getEntry().getConnectionDetails().getTempDestinationFolder(),
                        newLandedFilename);
                // Creates the folders the download file needs before retrieveData writes to it.
                filesReturned[idx].mkdirs();
            }

            ProgressMeter meter = super.newProgressMeter(user, entry);

            try {
                logger.retrieveData(loggerDataFiles[i], filesReturned, entry.downloadFormat, isQuickPoll(), deleteAfterDownload, meter);
                long downloadTime = System.currentTimeMillis() - startTime;
                for (int idx=0; idx<filesReturned.length; idx++) {
                    out.printData(EnumLanguage.SYS_MSG_DOWNLOADED, user, entry,
                            new Object[] {filesReturned[idx].getDownloadFile().getAbsolutePath(),
                                    Long.toString(downloadTime / 1000),
                                    Long.toString(filesReturned[idx].getDownloadFile().length())});
                }
            } catch (Exception e) {

                // A failure is printed and the loop continues with the next waiting file.
                out.printOther("Download failed", user, e);

            }
        }

    }

    @Override
    protected boolean requiresStation() {
        return true;
    }

    /**
     * Hook read by doPerform for both getDataFilesWaiting and retrieveData; CMD_GetFileQuick
     * returns true.
     */
    protected boolean isQuickPoll() {
        return false;
    }

}
