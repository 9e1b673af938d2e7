package com.welrivex.hestia.polling;

import com.wellalin.pollingsystem.MessageEndCondition;

/**
 * Memory status response ends when it starts and ends with '!'.
 *
 */
public class HestiaMemoryStatusMessageEndCondition extends MessageEndCondition
{

	@Override
	public boolean isDone(byte[] sentMessage, int actualNumberRead)
	{
		// A one-byte reply of '!' satisfies both the first and last '!' checks.
		if (sentMessage[0] == '-' && sentMessage[sentMessage.length-1] == '!' && responseData.get(0) == '!' && responseData.get(responseData.size()-1) == '!')
			return true;
		return false;
	}

}
