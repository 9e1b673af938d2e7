/*
 * Treats a reply as complete once at least two bytes have arrived and the last one is '!'; a lone
 * '!' is left to HestiaINITVIDMessageEnd, which both connections also register.
 */
package com.welrivex.hestia.polling;

import com.wellalin.pollingsystem.MessageEndCondition;

public class HestiaMessageEnd extends MessageEndCondition
{

	@Override
	public boolean isDone(byte[] sentMessage, int actualNumberRead)
	{
		if (responseData.size() > 2)
		{
			// Response starting with ! and terminated with !!
			if (responseData.get(0) == '!' && 
				responseData.get(responseData.size()-1) == '!'&&
				responseData.get(responseData.size()-2) == '!')
				return true;
		}

		// Response terminated with a single !
		if (responseData.size() > 1 && 
			responseData.get(responseData.size()-1) == '!')
			return true;
		
		return false;
	}

}
