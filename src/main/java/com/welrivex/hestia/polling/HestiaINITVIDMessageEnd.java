package com.welrivex.hestia.polling;

import com.wellalin.pollingsystem.MessageEndCondition;

/**
 * INITVID command terminates when INITVID was sent and a single '!' is received.
 *
 */
public class HestiaINITVIDMessageEnd extends MessageEndCondition
{
	/**
	 * Length 8 is "INITVID" plus its carriage return, so other commands starting with INIT do not
	 * match.
	 */
	@Override
	public boolean isDone(byte[] sentMessage, int actualNumberRead)
	{
		// INIT command also need to receive message end...
		if (sentMessage[0] == 'I' && sentMessage[1] == 'N' && sentMessage[2] == 'I' && sentMessage[3] == 'T' && sentMessage.length == 8)
			if (responseData.size() == 1 && responseData.get(0) == '!')
				return true;
		return false;
	}
}
