/*
 * TCP connection to a Phoenix counter that sends a message and waits up to the given timeout for
 * the reply. It creates PhoenixMessage objects for responses and registers a
 * PhoenixMessageEndCondition, built from the firmware version, to decide when a reply is complete.
 */
package com.oblario.polling;

import com.wellalin.pollingsystem.MessageEndList;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.pollingsystem.TrafficLoggerTCPIPConnection;

public class PhoenixIPConnection
extends TrafficLoggerTCPIPConnection {

    @Override
    public TrafficLoggerMessage sendMessage(TrafficLoggerMessage message,
            long timeOut)
            throws Exception {
        return sendMessageWaitForTimeout2(message, timeOut);
    }

    @Override
    public TrafficLoggerMessage createResponse() {
        return new PhoenixMessage(null);
    }

    @Override
    protected void addEndConditions(MessageEndList result) {
        result.addCondition(new PhoenixMessageEndCondition(
                version));
    }

    /**
     * Starts null until setVersion runs. The end condition reads it when checking directory
     * replies.
     */
    private EnumPhoenixFirmwareVersion version;

    public void setVersion(EnumPhoenixFirmwareVersion version) {
        this.version = version;
    }
}
