/*
 * Adapts the generic polling connection to Canoga framing: sends go to the base class's timeout
 * wait, responses are created as empty CanogaMessage objects, and a received frame is treated as
 * ended at the 0x3E terminator byte.
 */
package com.quamemex.canoga.polling;

import com.wellalin.pollingsystem.MessageEndList;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.pollingsystem.TrafficLoggerTCPIPConnection;

public class CanogaTCPIPConnection extends TrafficLoggerTCPIPConnection {

	private byte EOM = CanogaMessage.MESSAGE_TERMINATOR;

	@Override
	public TrafficLoggerMessage sendMessage(TrafficLoggerMessage request, long timeOut) throws Exception
	{
		return sendMessageWaitForTimeout2(request,timeOut);
	}

	@Override
	public TrafficLoggerMessage createResponse()
	{
		return new CanogaMessage();
	}

	@Override
	protected void addEndConditions(MessageEndList result)
	{
		result.addSimpleEOMCondition(EOM);
	}
}
