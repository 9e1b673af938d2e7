/*
 * Builds and checks framed messages made of a per-type header template, an optional payload and an
 * optional two-byte checksum. toByteArray copies the template, writes the password into header
 * bytes 4-5, then appends the payload and the checksum. decodeMessage keeps a reply only if its
 * last two bytes match the checksum recomputed over its body. Both directions use getCRC, which
 * reads the body length from header bytes 2-3.
 */
package com.caldelio.adr.polling;

import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.vaultagemedia.io.ByteUtils;

public class PeekADRMessage extends TrafficLoggerMessage {
	private EnumPeedADRMessageType type;
	private byte[] result;
	private byte[] payload;
	private int password;

	public PeekADRMessage(EnumPeedADRMessageType type, byte[] payload,int password){
		this.type = type;
		this.payload = payload;
		this.password = password;
	}

	public byte[] toByteArray() throws Exception{
		int pos = 0;
		// Example: a 6-byte template, a 6-byte payload and a checksum give a 14-byte message.
		byte[] message = new byte[type.getPayload().length + (payload != null ? payload.length : 0) + (type.hasCRC() ? 2 : 0)];

		System.arraycopy(type.getPayload(),0,message,pos,type.getPayload().length);
		pos += type.getPayload().length;

		// Runs after the template copy, so it overwrites bytes 4-5 of the template. Bytes 2-3 must
		// already hold the payload length, because getCRC reads them.
		encodePassword(message,password);

		if (payload != null){
			System.arraycopy(payload,0,message,pos,payload.length);
			pos += payload.length;
		}

		if (type.hasCRC()){
			System.arraycopy(getCRC(message),0,message,pos,2);
			pos += 2;
		}
		return message;
	}
	public int decodeMessage(byte[] message)  throws Exception{
		result = message;
		if (!validateMessage()){
			result = null;
			// Clearing result means a rejected reply is never returned by getDataReceived.
			throw new Exception("Invalid CRC checksum in received message");
		}
		return message.length;
	}

	public byte[] getDataReceived(){
			return result;
	}

	private void encodePassword(byte[] message, int password){
		ByteUtils.longToBytesLittleEndian(password,4,2,message);
	}
	private boolean validateMessage(){
		byte[] crc = getCRC(result);
		return (crc[0] == result[result.length-2] && crc[1] == result[result.length-1]);
	}

	private byte[] getCRC(byte[] data){
		byte[] result = new byte[2];
		// The length is little-endian. For example, a length of 6 checksums bytes 6-11, just after
		// the 6-byte header.
		int len = (data[2] &0xFF) + ((data[3]&0xFF) << 8);
		byte[] body = new byte[len];
		try{
			System.arraycopy(data,6,body,0,len);
		}catch(ArrayIndexOutOfBoundsException aiobe){
			throw new ArrayIndexOutOfBoundsException("Unable to compute CRC Checksum: "+len + " vs " + (data.length-6));
		}
		long crc = 0;
		// Each byte is folded in as two 4-bit steps, low nibble first. The 0x0F mask discards the
		// sign extension of ua.
		for(byte ua: body){
			long t = (crc ^ ua) & 0x0F;
			crc = (crc>>4) ^(0x1081 * t);
			t = (crc ^ (ua>>4)) & 0x0F;
			crc = (crc>>4) ^(0x1081 * t);
		}
		result[0] = (byte)(crc & 0xFF);
		result[1] = (byte)(crc >> 8);
		return result;
	}
}
