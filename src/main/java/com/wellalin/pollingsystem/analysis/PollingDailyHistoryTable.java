/*
 * Collects per-device histories of the days that have data and returns them sorted by device ID.
 * setStationHasData creates a device's history on first sight and appends dates to it on every
 * call, so repeated calls for one device accumulate. getAllLoggers reads the shared map and orders
 * the histories by the ID strings.
 */
package com.wellalin.pollingsystem.analysis;

import com.wellalin.pollingsystem.db.DaysWithData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class PollingDailyHistoryTable {

    /**
     * Keyed by device ID, not station ID, so two stations that report the same device ID share one
     * history.
     */
    private final HashMap<String, PollingLoggerHistory> data = new HashMap<>();

    public void setStationHasData(String stationID, String deviceID, DaysWithData.DaysWithDataList datesWithData) {
        PollingLoggerHistory history = data.get(deviceID);
        // The station ID is recorded only when the history is first created; later calls with
        // another station ID for the same device keep the first one.
        if (history == null) {
            history = new PollingLoggerHistory(stationID, deviceID);
            data.put(deviceID, history);
        }
        for (DaysWithData date: datesWithData) {
            history.daysWithData.add(date);
        }
    }

    public Collection<PollingLoggerHistory> getAllLoggers() {
        ArrayList<String> loggerIDs = new ArrayList<>();
        for (String s: data.keySet()) loggerIDs.add(s);
        // Sorting is lexicographic on strings, so "10" comes before "9".
        Collections.sort(loggerIDs);

        Collection<PollingLoggerHistory> result = new ArrayList<>();
        for (String s: loggerIDs) {
            result.add(data.get(s));
        }
        return result;
    }

    public static class PollingLoggerHistory {
        public final String stationID;
        public final String deviceID;
        public final DaysWithData.DaysWithDataList daysWithData = new DaysWithData.DaysWithDataList();

        private PollingLoggerHistory(String stationID, String deviceID) {
            this.stationID = stationID;
            this.deviceID = deviceID;
        }

        /**
         * True once at least one date has been appended through setStationHasData.
         */
        public boolean hasData() {
            return daysWithData.size() > 0;
        }
    }

}
