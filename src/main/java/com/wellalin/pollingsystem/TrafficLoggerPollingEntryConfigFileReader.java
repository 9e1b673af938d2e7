package com.wellalin.pollingsystem;

/**
 * Interface for reading in the list of logger configurations
 */
public interface TrafficLoggerPollingEntryConfigFileReader extends AutoCloseable {

    /**
     * Fills the collection that entries() returns.
     */
    void load(String client_id, String groupName, int priority) throws Exception;

    Iterable<TrafficLoggerPollingEntry> entries();
}
