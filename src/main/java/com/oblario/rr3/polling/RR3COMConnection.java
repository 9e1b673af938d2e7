/*
 * Serial link for this counter: sets the port to 8 data bits, 1 stop bit and no parity, reads each
 * reply into an RR3Message, and decides where a reply ends by RR3MessageEndCondition.
 */
package com.oblario.rr3.polling;

import com.wellalin.pollingsystem.MessageEndList;
import com.wellalin.pollingsystem.TrafficLoggerCOMConnection;
import com.wellalin.pollingsystem.TrafficLoggerMessage;

import dorrolia.SerialPortWrapper;

public class RR3COMConnection extends TrafficLoggerCOMConnection{
    @Override
    protected
    void setDataStopParityBitSettings(int baudRate, SerialPortWrapper serialPort) throws Exception {
        serialPort.setBits_8_1_NONE(baudRate);
    }


    @Override
    public
    TrafficLoggerMessage createResponse() { return new RR3Message(null); }

    @Override
    protected void addEndConditions(MessageEndList result) {
        result.addCondition(new RR3MessageEndCondition());
    }
}
