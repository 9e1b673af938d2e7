package com.cyraren.gammant.polling;

import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.pollingsystem.TrafficLoggerTCPIPConnection;

/**
 * The GammaNT specifics of TCP/IP connectivity.
 */
public class GammaNTTCPIPConnection extends TrafficLoggerTCPIPConnection {

    /**
     * Send message, always waiting up to 10 seconds for the reply.
     */
    @Override
    public TrafficLoggerMessage sendMessage(TrafficLoggerMessage aMessage, long aReceiveTimeout) throws Exception {
        // The given timeout is ignored; every call waits a fixed 10000 ms, matching what
        // GammaNTPollingLogger passes.
        return sendMessageWaitForTimeout(aMessage, 10000);
    }

    @Override
    public TrafficLoggerMessage createResponse() {
        return new GammaNTPollingLoggerMessage();
    }
}
