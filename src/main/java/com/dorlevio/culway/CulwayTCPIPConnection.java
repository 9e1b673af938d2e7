/*
 * Sends Culway commands over TCP/IP. The base class waits for a reply only when the command's type
 * declares one, builds replies as CulwayLoggerMessage and ends them with
 * CulwayMessageEndCondition.
 */
package com.dorlevio.culway;

import com.wellalin.pollingsystem.MessageEndList;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.pollingsystem.TrafficLoggerTCPIPConnection;

public class CulwayTCPIPConnection extends TrafficLoggerTCPIPConnection {

	@Override
	public TrafficLoggerMessage sendMessage(TrafficLoggerMessage message,
			long timeOut) throws Exception {
		// The message must be a CulwayLoggerMessage, or the cast throws.
		boolean messageHasResponse = ((CulwayLoggerMessage)message).getMessageType().hasResponseMessage();
		return super.sendMessageWaitForTimeout2(message, timeOut, messageHasResponse);
	}

	@Override
	public TrafficLoggerMessage createResponse() {
		return new CulwayLoggerMessage();
	}

	@Override
	protected void addEndConditions(MessageEndList result)
	{
		result.addCondition(new CulwayMessageEndCondition());
	}


}
