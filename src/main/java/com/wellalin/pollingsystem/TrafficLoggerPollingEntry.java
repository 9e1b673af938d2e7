/*
 * Mutable record for one device to be polled: identifiers, group, coordinates, extra properties
 * and the ConnectionDetails it owns, plus per-run state. A resource lock is kept as a string id,
 * the filename convention is built by reflection from a class name with a fallback to a pattern
 * object, and retries are tracked through started, cannotStart, failedToComplete and
 * completedNormally. setMaximumNumberOfTries must be called before started or
 * getMaximumNumberOfTries, because both use the tryConnectStart array it allocates.
 */
package com.wellalin.pollingsystem;

import com.wellalin.ftp.polling.FTPPollingFilenameConvention;
import com.wellalin.pollingsystem.db.EnumAutoPollAction;
import com.wellalin.pollingsystem.db.EnumLoggerStatus;
import com.wellalin.pollingsystem.db.LoggerRec;
import com.wellalin.wimshot.ConnectionDetails;

import java.io.File;
import java.util.Date;
import java.util.Properties;

/**
 * A single list entry for the traffic logger
 */
public class TrafficLoggerPollingEntry {

    public long logger_id;
    public long pg_id;
    public String client_id;
    public int priority = -1;
    private String groupName;

    public final double[] latLng = new double[2];

    /**
     * Copies the first two values into the final array rather than keeping the caller's array; an
     * input shorter than two elements throws ArrayIndexOutOfBoundsException.
     */
    public void setLatLng(double[] latLng) {
        this.latLng[0] = latLng[0];
        this.latLng[1] = latLng[1];
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String value) {
        this.groupName = value;
    }

    private String resourceLockId = null;
    private final ConnectionDetails connection;
    public final Properties otherProps;

    public EnumAutoPollAction pollAction = EnumAutoPollAction.download;
    public EnumLoggerStatus status;
    public Date last_status_date;
    public String service, ds_name;

    public String relay_id;

    public String supplychain;
    public String deviceFormat;
    public String downloadFormat;

    public boolean active = true;

    public String spareFields[] = new String[6];

    public TrafficLoggerPollingEntry() {
        this(new ConnectionDetails());
    }

    protected TrafficLoggerPollingEntry(ConnectionDetails cd) {
        connection = cd;
        otherProps = new Properties();
    }

    public ConnectionDetails getConnectionDetails() {
        // Each call overwrites serialNumber from the "serial_number" property, setting it to null
        // when the property is absent, so a value assigned directly on the details is lost on the
        // next call.
        connection.serialNumber = otherProps.getProperty("serial_number");
        return connection;
    }

    public String getResourceLock() {
        return resourceLockId;
    }

    /**
     * Any string that parses to zero ("0", "00", "-0") clears the lock. A non-numeric string such
     * as "A12" is stored as is, and null also ends up null, because parseInt(null) throws
     * NumberFormatException and falls through.
     */
    public void setResourceLock(String value) {
        //set it to null if the input value is the string version of the value 0
        try {
            if (Integer.parseInt(value) == 0) {
                resourceLockId = null;
                return;
            }
        } catch (NumberFormatException ignore) {
        }
        resourceLockId = value;
    }

    /**
     * Whether the entry has already been locked
     */
    public boolean hasResourceLock() {
        return resourceLockId != null;
    }

    /**
     * Whether the entry is already locked to this lock id
     */
    public boolean isLockedTo(String lockID) {
        // The comparison ignores case; an unlocked entry never matches, and a null lockID never
        // matches either.
        if (resourceLockId != null && resourceLockId.equalsIgnoreCase(lockID))
            return true;
        return false;
    }

    public String getClientStationId() {
        return connection.clientStationId;
    }

    public String getDeviceID() {
        return connection.deviceID;
    }

    private PollingFilenameConvention storeFilenameConvention;

    /**
        Return the filename convention for this polled entry
    */
    public PollingFilenameConvention getFilenameConvention() {
        return this.storeFilenameConvention;
    }

    /**
     * A null value keeps the current convention. "ftp" or "sftp", in any case, maps to the FTP
     * convention class. Otherwise the value is tried as a class name, and any failure (no such
     * class, no no-arg constructor, or a class that is not a PollingFilenameConvention) falls back
     * to a PolledFilename built from the value itself.
     */
    public void setFilenameConventionPattern(String value) throws Exception {
        if (value == null)
            return;
        try {
            if (value.equalsIgnoreCase("sftp") || value.equalsIgnoreCase("ftp"))
                value = FTPPollingFilenameConvention.class.getName();
            storeFilenameConvention = (PollingFilenameConvention) Class.forName(value).newInstance();
            return;
        } catch (Exception ex) {
            storeFilenameConvention = new PolledFilename(value);
        }
    }

    public File getDestinationFolder() {
        return connection.getDestinationFolder();
    }

    public boolean hasDestinationFolder() {
        return connection.getDestinationFolder() != null;
    }

    public File getTempDestinationFolder() {
        return connection.getTempDestinationFolder();
    }

    private int numberOfTries;
    private long[] tryConnectStart;
    private Exception fatalError = null;
    private boolean inProgress = false;
    private Exception lastError = null;

    private LoggerRec.PostDestination postDestination = LoggerRec.PostDestination.trafficserver;

    public LoggerRec.PostDestination getPostDestination() {
        return postDestination;
    }

    public void setPostDestination(LoggerRec.PostDestination dest) {
        this.postDestination = dest;
    }

    /**
     * Sets the maximum number of tries of the polling operation.
     */
    public void setMaximumNumberOfTries(int maxNumberOfTries) {
        // Replaces the start-time array without resetting numberOfTries. started may run only
        // while numberOfTries is below this size: with 3, the calls cannotStart, started, started
        // fill slots 1 and 2, and a further started throws.
        tryConnectStart = new long[maxNumberOfTries];
    }

    public int getMaximumNumberOfTries() {
        return tryConnectStart.length;
    }

    public int getCurrentNumberOfTries() {
        return numberOfTries;
    }

    /**
     * Stores the start time in the slot for the current try and then increments the count, so slot
     * 0 holds the first attempt.
     */
    public void started() {
        inProgress = true;
        tryConnectStart[numberOfTries] = System.currentTimeMillis();
        numberOfTries++;
    }

    /**
     * Counts a try but records no start time, and leaves lastError unchanged.
     */
    public void cannotStart(Exception ex) {
        fatalError = ex;
        inProgress = false;
        numberOfTries++;
    }

    /**
     * fatalError is left as it was; only completedNormally clears both errors.
     */
    public void failedToComplete(Exception ex) {
        lastError = ex;
        inProgress = false;
    }

    public void completedNormally() {
        lastError = null;
        inProgress = false;
        fatalError = null;
    }

    /**
     * Requires at least one counted try, nothing running and no lastError; fatalError is not
     * consulted, so use hasFatalStartError for that.
     */
    public boolean hasCompletedNormally() {
        return numberOfTries > 0 && !inProgress && lastError == null;
    }

    public boolean hasFatalStartError() {
        return fatalError != null;
    }

    /**
     * The transport depends only on connection.isIPAddress; anything not recognised as an IP
     * address is treated as a comm port.
     */
    public boolean isTCP_IP() {
        return connection.isIPAddress();
    }

    public boolean isCommPort() {
        return !isTCP_IP();
    }

    public boolean inProgress() {
        return inProgress;
    }

    @Override
    public String toString() {
        // For example client "c1", logger 5, device "D9", group id 2 and group "north" give "c1:
        // 5=D9 2=north".
        return this.client_id + ": " + this.logger_id + "=" + getDeviceID() + " " + this.pg_id + "=" + getGroupName();
    }

}
