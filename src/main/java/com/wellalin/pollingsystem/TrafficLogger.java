package com.wellalin.pollingsystem;

import com.wellalin.wimshot.ConnectionDetails;
import com.vaultagemedia.apputils.ProgressMeter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

/*
 * Base class for the device types handled by the polling system.
 */
public abstract class TrafficLogger {

    /**
     * Never null, because setObserver ignores null and getObserver therefore always returns an
     * observer.
     */
    private TrafficLoggerObserver observer = new TrafficLoggerObserverDefaultImpl(this);
    private TrafficLoggerPollingSystem.TrafficLoggerPollingSystemCallBack callback;
    private TrafficLoggerPollingEntry entry;
    protected ConnectionDetails details;

    public TrafficLogger() {
    }

    public void setObserver(TrafficLoggerObserver obs) {
        if (obs != null) observer = obs;
    }

    public void setCallback(TrafficLoggerPollingSystem.TrafficLoggerPollingSystemCallBack callback) {
        this.callback = callback;
    }

    protected TrafficLoggerPollingSystem.TrafficLoggerPollingSystemCallBack getCallback() {
        return callback;
    }

    protected TrafficLoggerObserver getObserver() {
        return observer;
    }

    protected boolean producesOverlappingFiles() {
        return false;
    }

    protected String getEntryOtherProps(String name) {
        // Requires connect to have been called first, since entry is set only there.
        return entry.otherProps.getProperty(name);
    }

    /**
     * try connect / disconnect of a polling entry - use with caution
     *
     */
    public final boolean pingLogger(TrafficLoggerPollingEntry entry) {
        // Becomes true only if connect did not throw a TrafficLoggerConnectionException.
        boolean success = false;
        try {
            connect(entry);
            success = true;
        } catch (TrafficLoggerConnectionException ex) {
        } finally {
            // Runs even when connect fails. Disconnect errors are swallowed, while other
            // exceptions from connect still propagate.
            try {
                disconnect();
            } catch (Exception ex) {
            }
        }
        return success;
    }

    public PollingFilenameConvention getDefaultNamingConvention() {
        return null;
    }

    /*
     * Describes the implementing logger type and its supported operations
     */
    public abstract TrafficLoggerInfo getInfo();

    /*
     * Stores the polling entry and its connection details, then connects
     */
    public final void connect(TrafficLoggerPollingEntry entry) throws TrafficLoggerConnectionException {
        // Entry and details are set before doConnect so subclasses can read them while connecting.
        this.entry = entry;
        this.details = entry.getConnectionDetails();
        doConnect();
    }

    protected abstract void doConnect() throws TrafficLoggerConnectionException;

    /*
     * Remember to close all connections 
     */
    public abstract void disconnect() throws Exception;

    /*
     * Initial connection was successful
     * But not necessarily that it is still connected
     */
    public abstract boolean connected();

    /**
     * Returns some miscellaneous information about the logger setup
     */
    public String[] getLoggerSetup() throws Exception {
        return new String[0];
    }

    /**
     * Returns information about the selected logger
     * Not available unless overridden
     */
    public LoggerStatus getLoggerStatus() throws Exception {
        this.throwMethodNotAvailable("getLoggerStatus");
        return null;
    }

    /**
     * Set current date and time
     * Send in milliseconds format
     */
    public void setDateTime(long dateTime) throws Exception {
        this.throwMethodNotAvailable("setDateTime");
    }

    /**
     * Set local units
     */
    public void setEngineeringUnits(EnumLoggerUnits type) throws Exception {
        this.throwMethodNotAvailable("setEngineeringUnits");
    }

    /**
     * Set stationID
     */
    public void setStationId(String value) throws Exception {
        this.throwMethodNotAvailable("setStationId");
    }

    /*
     * extended Commands, to be implemented if logger has other operations
     *
     */
    public Object runExtendedCommand(String[] command, ProgressMeter meter) throws Exception {
        this.throwMethodNotAvailable("runExtendedCommand");
        return null;
    }

    /**
     * Get help commands
     */
    public void getExtendedCommandHelp(List<CommandHelpItem> result) throws Exception {
        this.throwMethodNotAvailable("getExtendedCommandHelp");
    }

    /**
     * Downloads a data file into the given storage files. When the connection
     * has a temporary destination folder, the data is downloaded there first
     * and then moved to the final download files.
     *
     * @param dataFile The file to download, as returned by getDataFilesWaiting
     * @param storage The destination files
     * @param downloadFormat The format of the file required
     * @param quickPoll true to do a quick poll instead of a full download
     * @param deleteAfterDownload true if the file should be removed from the
     * logger after download
     * @param meter A progress meter that the implementing class is responsible
     * for updating
     */
    public final void retrieveData(TrafficLoggerDataFile dataFile, TrafficLoggerPollingSystemDownloadFile[] storage, String downloadFormat, boolean quickPoll, boolean deleteAfterDownload, ProgressMeter meter) throws Exception {
        // download[i] receives the data meant for storage[i], so both arrays keep the same order
        // and length.
        File[] download = new File[storage.length];
        // hasTempDestinationFolder must give the same answer here and at the move below, or files
        // land in the wrong place.
        if (this.details.hasTempDestinationFolder()) {
            for (int idx = 0; idx < storage.length; idx++) {
                download[idx] = storage[idx].getTempDownload();
            }
        } else {
            for (int idx = 0; idx < storage.length; idx++) {
                download[idx] = storage[idx].getDownloadFile();
            }
        }
        // A quick poll goes to doQuickPoll, which throws unless a subclass overrides it.
        if (quickPoll) {
            this.doQuickPoll(dataFile, download);
        } else {
            this.doRetrieveData(dataFile, download, downloadFormat, deleteAfterDownload, meter);
        }
        // Not reached if retrieval throws, so any temp files are left where they are.
        if (this.details.hasTempDestinationFolder()) {
            for (int idx = 0; idx < storage.length; idx++) {
                // ATOMIC_MOVE fails when the temp and final files sit on different file stores, so
                // the temp folder must share a store with the destination.
                Files.move(Paths.get(download[idx].getAbsolutePath()), Paths.get(storage[idx].getDownloadFile().getAbsolutePath()), StandardCopyOption.ATOMIC_MOVE);
            }
        }
    }

    /**
     * Downloads the data file into the given files, including all protocol
     * specific details. Not called on quick poll.
     */
    protected abstract void doRetrieveData(TrafficLoggerDataFile dataFile, File[] storage, String downloadFormat, boolean deleteAfterDownload, ProgressMeter meter) throws Exception;

    protected void doQuickPoll(TrafficLoggerDataFile dataFile, File[] storage) throws Exception {
        this.throwMethodNotAvailable("doQuickPoll");
    }

    /*
     * Get a list of the data files waiting to be downloaded
     */
    public abstract TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception;

    /*
     * Method call was unable to be processed by the logger
     */
    protected void throwMethodNotAvailable(String name) throws Exception {
        // Every optional operation that is not overridden ends here, e.g. "Function not available:
        // setDateTime".
        throw new Exception("Function not available: " + name);
    }

    /**
     * Both overloads always throw. A null message or cause gives a message that is just the file
     * name.
     */
    protected void throwDownloadFileFailed(String fileName, String originalmessage) throws Exception {
        if (originalmessage != null) {
            throw new DownloadFileException(fileName, originalmessage);
        } else {
            throw new DownloadFileException(fileName);
        }
    }

    protected void throwDownloadFileFailed(String fileName, Throwable original) throws Exception {
        if (original != null) {
            throw new DownloadFileException(fileName, original);
        } else {
            throw new DownloadFileException(fileName);
        }
    }

    /**
     * The constructors are private, so this exception is created only through
     * throwDownloadFileFailed.
     */
    public class DownloadFileException extends Exception {

        private static final long serialVersionUID = 1L;
        public final String fileName;
        private final String message;

        private DownloadFileException(String fileName) {
            this.fileName = fileName;
            this.message = fileName;
        }

        private DownloadFileException(String fileName, String cause) {
            this.fileName = fileName;
            this.message = fileName + " " + cause;
        }

        private DownloadFileException(String fileName, Throwable cause) {
            super(cause);
            this.fileName = fileName;
            // E.g. file "a.dat" with cause message "timeout" gives "a.dat timeout". A cause with
            // no message gives "a.dat null".
            this.message = fileName + " " + cause.getMessage();
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    protected final void debug(Object value) {
        // null prints "null", exceptions print their stack trace to standard output, and anything
        // else prints via toString.
        if (value == null) {
            System.out.println("null");
        } else if (value instanceof Exception) {
            ((Exception) value).printStackTrace(System.out);
        } else {
            System.out.println(value);
        }
    }

    /**
     * Default observer. Does nothing.
     */
    private class TrafficLoggerObserverDefaultImpl implements TrafficLoggerObserver {

        /**
         * Ignores every event but still reports its owning logger.
         */
        private TrafficLogger logger;

        private TrafficLoggerObserverDefaultImpl(TrafficLogger logger) {
            this.logger = logger;
        }

        public void init(String port) throws Exception {
        }

        public void action(String action, Object other) {
        }

        public void error(String error, Throwable throwable) {
        }

        public void other(String line) {
        }

        public TrafficLogger getTrafficLogger() {
            return logger;
        }
    }
}
