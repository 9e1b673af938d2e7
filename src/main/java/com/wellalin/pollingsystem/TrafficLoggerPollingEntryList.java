package com.wellalin.pollingsystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A collection of the groups of logger entries that need to be polled
 */
public class TrafficLoggerPollingEntryList implements Iterable<TrafficLoggerPollingEntry> {

    /**
     * Keys are lowercased device ids, so lookups ignore case. The list keeps insertion order for
     * iteration.
     */
    private final HashMap<String, TrafficLoggerPollingEntry> entriesByDeviceID = new HashMap<>();
    private final ArrayList<TrafficLoggerPollingEntry> entries = new ArrayList<>();

    @Override
    public Iterator<TrafficLoggerPollingEntry> iterator() {
        return entries.iterator();
    }

    public int size() {
        return entries.size();
    }

    /**
     * Calculate the number of entries that failed to polling.  The entry failed if the current number of tries reached the maximum
     */
    public int getNumEntryFailed() {
        int result = 0;
        for (TrafficLoggerPollingEntry entry : entries) {
            // Reaching the maximum without completing counts as failed, including tries counted by
            // cannotStart.
            if (entry.getCurrentNumberOfTries() >= entry.getMaximumNumberOfTries() && !entry.hasCompletedNormally()) {
                result++;
            }
        }
        return result;
    }

    public TrafficLoggerPollingEntry get(int i) {
        return entries.get(i);
    }

    /**
     * Add an entry to the list of things that will be polled
     * Only one entry with each deviceID will be in the list
     */
    public boolean addEntry(TrafficLoggerPollingEntry i) {
        // deviceID must not be null. A duplicate that differs only in case is rejected, and the
        // first entry is kept.
        String deviceID = i.getConnectionDetails().deviceID.toLowerCase();
        if (entriesByDeviceID.containsKey(deviceID))
            return false;

        entriesByDeviceID.put(deviceID, i);
        entries.add(i);
        return true;
    }

    /**
     * Return the entry with the input deviceID
     */
    public TrafficLoggerPollingEntry getByDeviceID(String deviceID) {
        // A null deviceID throws.
        return entriesByDeviceID.get(deviceID.toLowerCase());
    }

}
