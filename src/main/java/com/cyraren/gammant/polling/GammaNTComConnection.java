/*
 * Serial-port link to the logger. Replies are built as GammaNTPollingLoggerMessage, a reply ends
 * at the first line feed, every received chunk is reported as fully consumed, and the port runs
 * with 8 data bits, 1 stop bit and no parity at the requested baud rate.
 */
package com.cyraren.gammant.polling;

import com.wellalin.pollingsystem.MessageEndList;
import com.wellalin.pollingsystem.TrafficLoggerCOMConnection;
import com.wellalin.pollingsystem.TrafficLoggerMessage;

import dorrolia.SerialPortWrapper;

public class GammaNTComConnection extends TrafficLoggerCOMConnection {

    @Override
    public TrafficLoggerMessage createResponse() {
        return new GammaNTPollingLoggerMessage();
    }

    private int periodsFound = 0;

    /**
     * Every reply is one line, ended by CR LF.
     */
    @Override
    protected void addEndConditions(MessageEndList result) {
        // A line feed (byte 10) is the only end-of-message condition, so the byte before it is not
        // checked.
        result.addSimpleEOMCondition((byte) '\n');
    }

    @Override protected int onBytesReceived(byte[] aReceivedData) throws Exception {
        // Always assume the data was parsed ok
        return aReceivedData.length;
    }

    @Override protected void setDataStopParityBitSettings(int aBaudRate, SerialPortWrapper aSerialPort) throws Exception {
        aSerialPort.setBits_8_1_NONE(aBaudRate);
    }

}
