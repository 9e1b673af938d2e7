/*
 * Decides when a reply has been fully read: replies to any command other than MLIST S2 count as
 * done at once, while for the MLIST S2 download the bytes read so far are checked for the closing
 * characters of "** END OF DATA".
 */
package com.dorlevio.culway;

import com.wellalin.pollingsystem.MessageEndCondition;

public class CulwayMessageEndCondition extends MessageEndCondition {
	
	private static final String EOD = "** END OF DATA";
	
	@Override
	public boolean isDone(byte[] sentMessage, int numberActuallyRead){
		// The command type is recovered from the bytes that were sent.
		EnumCulwayMessageTypes messageSent = EnumCulwayMessageTypes.fromBytes(sentMessage);
		boolean messageisdownload = (messageSent == EnumCulwayMessageTypes.MLISTS2);
		if (messageisdownload){
			int responseLength = responseData.size();
			int EOD_length = EOD.length();
			// A reply shorter than the 14-character end marker cannot hold it yet.
			if (responseLength < EOD_length) return false;
			int numToCheck = ((responseLength - 10) > 0) ? responseLength : 0;
			for (int idx = responseLength - 1; idx > (responseLength - numToCheck); idx--){
				// Compares the marker's last five characters in reverse order against consecutive
				// received bytes.
				if (responseData.get(responseLength - idx).byteValue() == EOD.charAt(EOD_length - 1)){
					if (responseData.get(responseLength - idx - 1).byteValue() == EOD.charAt(EOD_length - 2)){
						if (responseData.get(responseLength - idx - 2).byteValue() == EOD.charAt(EOD_length - 3)){
							if (responseData.get(responseLength - idx - 3).byteValue() == EOD.charAt(EOD_length - 4)){
								if (responseData.get(responseLength - idx - 4).byteValue() == EOD.charAt(EOD_length - 5)){
									return true;
								}
							}
						}
					}
				}
			}
			return false;
		}else{
			return true;
		}
	}
}
