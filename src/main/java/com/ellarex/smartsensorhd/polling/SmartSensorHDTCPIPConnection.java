package com.ellarex.smartsensorhd.polling;

import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.pollingsystem.TrafficLoggerTCPIPConnection;

/**
 * Connects the SmartSensor HD messages to the TCP/IP polling transport.
 */
public class SmartSensorHDTCPIPConnection extends TrafficLoggerTCPIPConnection
{
	@Override
	public TrafficLoggerMessage sendMessage(TrafficLoggerMessage message, long timeOut) throws Exception
	{
		// Sends the message through the parent class's send that waits for the given timeout.
		return super.sendMessageWaitForTimeout(message, timeOut);
	}

	@Override
	public TrafficLoggerMessage createResponse()
	{
		// Gives an empty SmartSensorHDMessage for the framework to decode the reply into.
		return new SmartSensorHDMessage();
	}
}
