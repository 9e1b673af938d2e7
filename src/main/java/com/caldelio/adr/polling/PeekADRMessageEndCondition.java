/*
 * Tells the framework when a reply frame is complete, judged only from the bytes buffered in
 * responseData; both arguments are ignored.
 */
package com.caldelio.adr.polling;

import com.wellalin.pollingsystem.MessageEndCondition;
import com.vaultagemedia.io.ByteUtils;

public class PeekADRMessageEndCondition extends MessageEndCondition{
	public boolean isDone(byte[] sentMessage_ignored,int actualNumberRead_ignored){
		if (responseData.size() > 3){
		
			//Payload length is in bytes 2-3; complete once the 6 header bytes, payload and 2 CRC bytes are in

			byte[] lenArray = new byte[]{responseData.get(2).byteValue(),responseData.get(3).byteValue()};
			int len = (int)ByteUtils.bytesToLongLittleEndian(lenArray,0,2);
			// Only an exact match counts: a length of 4 is done at 12 buffered bytes.
			if (len == responseData.size() - 8){
				return true;
			}
		}
		return false;
	}
		
}
