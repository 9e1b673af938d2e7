/*
 * Serial link to a Canoga logger: replies are built as CanogaMessage, a message ends at
 * CanogaMessage.MESSAGE_TERMINATOR, and the port runs 8 data bits, 1 stop bit, no parity.
 */
package com.quamemex.canoga.polling;

import com.wellalin.pollingsystem.MessageEndList;
import com.wellalin.pollingsystem.TrafficLoggerCOMConnection;
import com.wellalin.pollingsystem.TrafficLoggerMessage;

import dorrolia.SerialPortWrapper;

public class CanogaComConnection extends TrafficLoggerCOMConnection {

	public TrafficLoggerMessage createResponse() {
		return new CanogaMessage();
	}
	/**
	 * Consumes bytes up to and including the first terminator, or all of them when none is
	 * present; a terminator at index 4 returns 5.
	 */
	protected int onBytesReceived(byte[] data) throws Exception {
		for (int i=0; i<data.length; i++) {
			if (data[i] == CanogaMessage.MESSAGE_TERMINATOR)
				return i+1;
		}
		return data.length;
	}
	@Override
	protected void addEndConditions(MessageEndList result) {
		result.addSimpleEOMCondition(CanogaMessage.MESSAGE_TERMINATOR);
	}
	protected void setDataStopParityBitSettings(int baudRate, SerialPortWrapper serialPort) throws Exception {
		serialPort.setBits_8_1_NONE(baudRate);
	}
}
