/*
 * Modem link to the logger: it waits for each reply to meet the same end conditions as the TCP/IP
 * link, runs a fixed modem setup sequence and decodes replies as HestiaMessage.
 */
package com.welrivex.hestia.polling;

import com.wellalin.pollingsystem.MessageEndList;
import com.wellalin.pollingsystem.TrafficLoggerCOMConnection;
import com.wellalin.pollingsystem.TrafficLoggerMessage;

import dorrolia.SerialPortWrapper;

public class HestiaPhoneConnection extends TrafficLoggerCOMConnection
{

	public HestiaPhoneConnection()
	{
		this.waitForEnd = true;
	}

	@Override
	protected void addEndConditions(MessageEndList result)
	{
		result.addCondition(new HestiaMessageEnd());
		result.addCondition(new HestiaINITVIDMessageEnd());
	}

	@Override
	protected void sendModemInstructions() throws Exception
	{
		// The four setup commands go out in this order with a one-second pause after each, about
		// four seconds in all.
		sendModemCommand("Z");
		Thread.sleep(1000);
		sendModemCommand("E0");
		Thread.sleep(1000);
		sendModemCommand("L0");
		Thread.sleep(1000);
		sendModemCommand("E0");
		Thread.sleep(1000);
	}

	@Override
	public TrafficLoggerMessage createResponse()
	{
		return new HestiaMessage();
	}

	@Override
	protected void setDataStopParityBitSettings(int baudRate,
			SerialPortWrapper serialPort) throws Exception
	{
		// Serial framing is 7 data bits, 1 stop bit and even parity at the given baud rate.
		serialPort.setBits_7_1_EVEN(baudRate);
	}
}
