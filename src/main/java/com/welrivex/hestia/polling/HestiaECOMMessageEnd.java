package com.welrivex.hestia.polling;

import com.wellalin.pollingsystem.MessageEndCondition;

/**
 * ECOM command response ends when the sent message is framed by '-' and a two byte response starting with '!' arrived.
 *
 */
public class HestiaECOMMessageEnd extends MessageEndCondition
{
	/**
	 * True only when the sent bytes start and end with '-' and exactly two reply bytes arrived,
	 * the first being '!'.
	 */
	@Override
	public boolean isDone(byte[] sentMessage, int actualNumberRead)
	{
		// -1...................-1
		if (sentMessage[0] == '-' && sentMessage[sentMessage.length-1] == '-' && responseData.size() == 2 && responseData.get(0) == '!')
			return true;
		return false;
	}
}
