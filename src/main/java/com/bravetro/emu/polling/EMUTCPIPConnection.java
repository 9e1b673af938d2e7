/*
 * TCP/IP connection for EMU units that registers no end-of-message conditions, sends through
 * sendMessageWaitForTimeout2 and builds replies as EMUMessage objects.
 */
package com.bravetro.emu.polling;

import com.wellalin.pollingsystem.MessageEndList;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.pollingsystem.TrafficLoggerTCPIPConnection;

public class EMUTCPIPConnection extends TrafficLoggerTCPIPConnection
{
	public EMUTCPIPConnection()
	{
		super();
	}

	@Override
	protected void addEndConditions(MessageEndList result)
	{
	}

	@Override
	public TrafficLoggerMessage sendMessage(TrafficLoggerMessage message, long timeOut) throws Exception
	{
		return sendMessageWaitForTimeout2(message, timeOut);
	}

	@Override
	public TrafficLoggerMessage createResponse()
	{
		return new EMUMessage();
	}
}
