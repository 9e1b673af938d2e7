/*
 * Treats a local folder as a simulated logger. Connecting takes the folder from the connection's
 * remote folder, and every non-directory entry in it is reported as a waiting data file.
 * Retrieving a file copies it to the first storage file and then deletes the source. The
 * dataFolder field is the shared state: doConnect sets it, disconnect clears it, and listing files
 * or reading status dereference it, so those calls need a successful connect first.
 */
package com.wellalin.pollingsystem;

import com.wellalin.wimshot.ConnectionDetails;
import com.vaultagemedia.apputils.ProgressMeter;
import com.vaultagemedia.apputils.TreeCopy;

import java.io.File;
import java.io.FileFilter;

public class SimulatedTrafficLogger extends TrafficLogger {

    /**
     * Null on a new instance and after disconnect; otherwise the folder that doConnect found,
     * which connected() checks again on every call.
     */
    private File dataFolder;

    public SimulatedTrafficLogger() {
    }

    @Override
    public TrafficLoggerInfo getInfo() {
        TrafficLoggerInfo result = new TrafficLoggerInfo("Simulated logger", "Wellalin", "1");
        // Both supported-operation flags are false here, while the image URL logger passes true
        // for the second.
        result.setSupportedOperations(false, false);
        return result;
    }

    @Override
    protected void doConnect() throws TrafficLoggerConnectionException {
        // Without a remote folder the field keeps its current value, so on a new or disconnected
        // instance the check below fails with "Data folder not specified".
        if (details.hasRemoteFolder()) {
            dataFolder = new File(details.getRemoteFolder());
        }
        // Connecting fails with OTHER_PROBLEM if no folder was given or the path does not exist on
        // disk.
        assertConnected(details);
    }

    private void assertConnected(ConnectionDetails conn) throws TrafficLoggerConnectionException {
        if (dataFolder == null) throwLoggerException("Data folder not specified", conn);
        if (!dataFolder.exists()) throwLoggerException("Data folder does not exist: " + dataFolder.getAbsolutePath(), conn);
    }

    private void throwLoggerException(String details, ConnectionDetails conn) throws TrafficLoggerConnectionException {
        // The text is carried as the message of a plain Exception passed as the cause.
        throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.OTHER_PROBLEM, conn, new Exception(details));
    }
    
    @Override
    public boolean connected() {
        // Checks the disk each time, so this turns false if the folder is removed after
        // connecting.
        return dataFolder != null && dataFolder.exists();
    }

    @Override
    public void disconnect() throws Exception {
        dataFolder = null;
    }

    @Override
    public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception {
        // Directories are skipped and quickPoll does not change the result; each remaining file
        // becomes one data file.
        File[] files = dataFolder.listFiles(new UseOnlyFilesFilter());
        TrafficLoggerDataFile[] result = new TrafficLoggerDataFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new SimulatedTrafficLoggerDataFile(files[i]);
        }
        return result;
    }

    @Override
    public LoggerStatus getLoggerStatus() throws Exception {
        LoggerStatus result = new LoggerStatus();
        // The station id is the name of the folder's parent, so a folder /data/station7/incoming
        // reports "station7".
        result.stationId = dataFolder.getParentFile().getName();
        result.serialNumber = null;
        result.firmwareVersion = null;
        result.engineeringUnits = EnumLoggerUnits.METRIC;
        result.currentTime = System.currentTimeMillis();
        result.availableMemory = -1;
        return result;
    }

    @Override
    protected void doRetrieveData(TrafficLoggerDataFile dataFile, File[] storage, String downloadFormat, boolean deleteAfterDownload, ProgressMeter meter) throws Exception {
        SimulatedTrafficLoggerDataFile sdf = (SimulatedTrafficLoggerDataFile) dataFile;
        // Only storage[0] is written. A copy whose byte count differs from the source length
        // throws before the delete, so the source stays in place.
        long copyAmount = TreeCopy.copyFile(sdf.f, storage[0]);
        if (copyAmount != sdf.f.length()) throw new Exception("Could not copy file: " + sdf.f.getAbsolutePath());
        // The source is deleted after every full copy, whatever deleteAfterDownload says.
        sdf.f.delete();
    }

    /**
     * Wraps one file; doRetrieveData reads the public field f directly after casting.
     */
    private static class SimulatedTrafficLoggerDataFile implements TrafficLoggerDataFile {

        public File f;

        public SimulatedTrafficLoggerDataFile(File file) {
            this.f = file;
        }

        @Override
        public String getFileType() {
            return UseOnlyFilesFilter.getExtension(f.getName());
        }

        @Override
        public long getFirstDate() {
            return f.lastModified();
        }

        @Override
        public String getName() {
            return f.getName();
        }

        @Override
        public int numberOfRecords() {
            // Estimates the record count as size / 100, truncated: a 250-byte file gives 2 and a
            // 99-byte file gives 0.
            return (int) ((double) this.size() / 100.0);
        }

        @Override
        public long size() {
            return f.length();
        }

        @Override
        public String toString() {
            return f.getAbsolutePath();
        }

        @Override
        public int numberOfLandedFiles() {
            return 1;
        }
    }

    private static class UseOnlyFilesFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            return !pathname.isDirectory();
        }

        /**
         * Takes the text after the last dot: "a.tar.gz" gives "gz", "README" gives "", and "file."
         * also gives "".
         */
        public static String getExtension(String name) {
            int dotIndex = name.lastIndexOf('.');
            if (dotIndex == -1) return "";
            return name.substring(dotIndex + 1);
        }
    }
}
