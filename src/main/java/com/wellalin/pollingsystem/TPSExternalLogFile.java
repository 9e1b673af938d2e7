package com.wellalin.pollingsystem;

/**
 * Receives poll events per client. init takes an implementation-specific configuration object.
 */
public interface TPSExternalLogFile {
    
    public void init(Object config) throws Exception;

    /**
     * log an event of a poll for the given client
     */
    public void log(String clientId, PollingLogFileEvent event);
}
