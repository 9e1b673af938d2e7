/*
 * TCP/IP link to the logger that decodes replies as HestiaMessage and ends each read with the same
 * two end conditions as HestiaPhoneConnection.
 */
package com.welrivex.hestia.polling;

import com.wellalin.pollingsystem.MessageEndList;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.pollingsystem.TrafficLoggerTCPIPConnection;

public class HestiaTCPIPConnection extends TrafficLoggerTCPIPConnection
{

	@Override
	public TrafficLoggerMessage sendMessage(TrafficLoggerMessage message,
			long timeOut) throws Exception
	{
		// Passes HestiaPollingLogger.MAX_OPEN_TIME as the third argument alongside the caller's
		// per-message time-out on every send.
		return sendMessageWaitForTimeout2(message, timeOut, HestiaPollingLogger.MAX_OPEN_TIME);
	}

	@Override
	public TrafficLoggerMessage createResponse()
	{
		return new HestiaMessage();
	}

	
	@Override
	protected void addEndConditions(MessageEndList result)
	{
		result.addCondition(new HestiaMessageEnd());
		result.addCondition(new HestiaINITVIDMessageEnd());
	}
}
