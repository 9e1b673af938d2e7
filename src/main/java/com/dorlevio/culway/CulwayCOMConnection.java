/*
 * Adapts the shared serial connection to Culway stations. The port is set to 7 data bits, 1 stop
 * bit and even parity, and replies are parsed as CulwayLoggerMessage objects.
 * CulwayMessageEndCondition decides where each reply ends.
 */
package com.dorlevio.culway;

import com.wellalin.pollingsystem.MessageEndList;
import com.wellalin.pollingsystem.TrafficLoggerCOMConnection;
import com.wellalin.pollingsystem.TrafficLoggerMessage;

import dorrolia.SerialPortWrapper;

public class CulwayCOMConnection extends TrafficLoggerCOMConnection {

	/**
	 * The cast assumes every message passed here is a CulwayLoggerMessage, and its message type
	 * decides whether the base class waits for a reply.
	 */
	@Override
	public TrafficLoggerMessage sendMessage(TrafficLoggerMessage message, long timeOut) throws Exception {
		// as on TCP, SWAP is only written: the station does not answer it
		return super.sendMessage(message, timeOut, ((CulwayLoggerMessage)message).getMessageType().hasResponseMessage());
	}

	@Override
	public TrafficLoggerMessage createResponse() {
		return new CulwayLoggerMessage( null );
	}

	@Override
	protected void setDataStopParityBitSettings(final int baudRate, final SerialPortWrapper serialPort) throws Exception {
		serialPort.setBits_7_1_EVEN(baudRate);
	}

	@Override
	protected void addEndConditions(final MessageEndList result) {
		result.addCondition( new CulwayMessageEndCondition() );
	}
}
