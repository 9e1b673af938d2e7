/*
 * Reads a comma-separated file with a heading row, building one entry per data row from fixed
 * column positions. Each load appends to the same list, so loading twice keeps the earlier
 * entries, and every entry gets the given client_id. A cell that is null or holds "X" takes the
 * default supplied at that column, and the trailing columns may be missing altogether.
 */
package com.wellalin.pollingsystem;

import com.wellalin.pollingsystem.db.EnumAutoPollAction;
import com.vaultagemedia.io.DelimitedRecordSet;
import com.vaultagemedia.io.Field;

import java.io.File;
import java.util.ArrayList;

/**
 * Load the logger details from a CSV file
 */
public class TrafficLoggerPollingEntryConfigFileReader_CSV implements TrafficLoggerPollingEntryConfigFileReader {

    private File configFile;
    private ArrayList<TrafficLoggerPollingEntry> entries = new ArrayList<>();

    public TrafficLoggerPollingEntryConfigFileReader_CSV(File f) {
        configFile = f;
    }

    @Override
    public void load(String client_id, String groupName, int priority) throws Exception {
        DelimitedRecordSet br = new DelimitedRecordSet();
        br.setShouldRemoveDollarSigns(false);

        br.setToken(",");
        br.setColumnheadings(true);

        br.load(configFile);

        // Rows are read until next() returns something other than 1.
        while (br.next() == 1) {
            TrafficLoggerPollingEntry e = next(br);
            if (e != null) {
                e.client_id = client_id;
                entries.add(e);
            }
        }
    }

    @Override
    public Iterable<TrafficLoggerPollingEntry> entries() {
        return entries;
    }

    @Override
    public void close() throws Exception {
        //Nothing to close
    }

    private TrafficLoggerPollingEntry next(DelimitedRecordSet br) throws Exception {
        TrafficLoggerPollingEntry result = new TrafficLoggerPollingEntry();
        // Columns are read strictly by position through the running index, so inserting or
        // removing a column shifts every later field.
        int i = 0;

        // Boolean.valueOf gives true only for "true" in any case: "X" yields the default "true",
        // while "no" or an empty cell yields false.
        result.active = Boolean.valueOf(toString(br.getField(i++), "true"));

        result.spareFields[0] = toString(br.getField(i++), null);

        result.getConnectionDetails().clientStationId = br.getString(i++);

        // When the device column is "X", the device id falls back to the station id just read.
        result.getConnectionDetails().deviceID = toString(br.getField(i++), result.getConnectionDetails().clientStationId);
        result.deviceFormat = br.getString(i++);
        result.getConnectionDetails().timeZone = toString(br.getField(i++), null);
        result.getConnectionDetails().setDestinationFolder(toString(br.getField(i++), null));
        result.setFilenameConventionPattern(toString(br.getField(i++), null));
        result.spareFields[1] = toString(br.getField(i++), null);
        result.spareFields[2] = toString(br.getField(i++), null);
        // The column is in seconds: 20 becomes 20000 ms, and "X" or a non-numeric cell also gives
        // 20 s.
        result.getConnectionDetails().maxWaitTimeMSecs = 1000 * toInt(br.getField(i++), 20);
        // Defaults to 3 tries; a value of 0 leaves no slot for started to write to.
        result.setMaximumNumberOfTries(toInt(br.getField(i++), 3));
        result.getConnectionDetails().IPAddress = toString(br.getField(i++), null);
        // Non-numeric or "X" cells fall back to port 80; the baud rate below falls back to 9600 in
        // the same way.
        result.getConnectionDetails().port = toInt(br.getField(i++), 80);
        result.getConnectionDetails().remoteFolder = toString(br.getField(i++), null);
        result.spareFields[3] = toString(br.getField(i++), null);

        result.getConnectionDetails().deviceSpecific = toString(br.getField(i++), null);

        result.getConnectionDetails().phoneNumber = toString(br.getField(i++), null);
        result.getConnectionDetails().userName = toString(br.getField(i++), null);
        result.getConnectionDetails().password = toString(br.getField(i++), null);
        result.getConnectionDetails().commPort = toString(br.getField(i++), null);
        result.getConnectionDetails().baudRate = toInt(br.getField(i++), 9600);

        //Optional trailing columns
        try {
            // Each optional column has its own try, so a shorter row still loads with defaults; a
            // lock cell of "0" stores no lock.
            result.setResourceLock(toString(br.getField(i++), null));
        } catch (Exception ex) {
        }
        try {
            result.downloadFormat = toString(br.getField(i++), null);
        } catch (Exception ex) {
        }
        try {
            // If reading or converting the cell throws, pollAction keeps its initial download
            // value.
            result.pollAction = EnumAutoPollAction.fromString(toString(br.getField(i++), null));
        } catch (Exception ex) {
        }

        try {
            result.service = toString(br.getField(i++), null);
        } catch (Exception ex) {
        }
        try {
            result.ds_name = toString(br.getField(i++), null);
        } catch (Exception ex) {
        }

        try {
            // A missing column sets delete-after-download to true, but a present "X" cell gives
            // "false", so leaving the column out and writing X behave differently.
            result.getConnectionDetails().deleteAfterAutopPollDownload = Boolean.parseBoolean(toString(br.getField(i++), "false"));
        } catch (Exception ex) {
            result.getConnectionDetails().deleteAfterAutopPollDownload = true;
        }
        try {
            result.getConnectionDetails().flattenDirectories = Boolean.parseBoolean(toString(br.getField(i++), "false"));
        } catch (Exception ex) {
            result.getConnectionDetails().flattenDirectories = false;
        }
        try {
            result.getConnectionDetails().binaryTransferMode = Boolean.parseBoolean(toString(br.getField(i++), "false"));
        } catch (Exception ex) {
            result.getConnectionDetails().binaryTransferMode = false;
        }
        return result;
    }

    private int toInt(Field field, int defaultValue) {
        try {
            // Null data or text that does not parse, such as " 5" with a space, returns the
            // default.
            return Integer.parseInt(field.getData());
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    private String toString(Field field, String defaultValue) {
        String d = field.getData();
        if (d == null)
            return defaultValue;
        // "X" in either case is the placeholder for no value, so a literal "x" can never be
        // stored.
        if (d.equalsIgnoreCase("X"))
            return defaultValue;
        return d;
    }
}
