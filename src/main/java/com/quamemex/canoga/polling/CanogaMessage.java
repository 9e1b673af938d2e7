/*
 * Builds and parses framed Canoga messages: a 0x3C header, two ASCII hex length characters, a unit
 * address byte, a one- or two-byte type code, the payload, two ASCII hex checksum characters and a
 * 0x3E terminator. toByteArray fills these slots in order, taking the length from computeLength
 * and the checksum from CheckSumCalc over every byte before the checksum. decodeMessage reads the
 * same slots from a received frame, then checkMessageValidity re-derives header, terminator,
 * checksum and length and returns a status code. Frames to send come from the three-argument
 * constructor; the no-argument constructor gives an empty instance to decode into.
 */
package com.quamemex.canoga.polling;

import com.wellalin.pollingsystem.TrafficLoggerMessage;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class CanogaMessage extends TrafficLoggerMessage {
	public static final byte MESSAGEG_HEADER = 0x3c;
	public static final byte MESSAGE_TERMINATOR = 0x3E;
	/**
	 * A fixed six-byte frame between header and terminator, kept as a constant rather than built
	 * by toByteArray.
	 */
	public static final byte[] ACKNOWLEDGEMENT = {MESSAGEG_HEADER,0x00, 0x09, 0x02, 0x05, MESSAGE_TERMINATOR};
		
	private byte[] messageLength;
	private byte unitAddress;
	private EnumCanogaMessageType messageType;
	private byte[] payload;
	private byte[] checkSum;
	
	private CheckSumCalc csCalc = new CheckSumCalc();
	
	public CanogaMessage() {
		// NONE rather than null because decodeMessage calls decodeType on the current type, so the
		// field must hold a constant before decoding.
		this.messageType = EnumCanogaMessageType.NONE;
	}
	
	public CanogaMessage(byte unitAddress, EnumCanogaMessageType messageType, byte[] payload) {
		super();
		this.unitAddress = unitAddress;
		this.messageType = messageType;
		this.payload = payload;
		
		// Only the size matters here: toByteArray uses it as the two-byte length slot and fills
		// the contents from computeLength.
		this.messageLength = new byte[2];
	}

	@Override
	public byte[] toByteArray() throws Exception {
		// Size example: type 'a' (one byte) with an empty payload gives 1+2+1+1+0+2+1 = 8 bytes.
		byte[] result = new byte[1 + this.messageLength.length + 1+ this.messageType.getLength() + this.payload.length + 2 + 1];
		
		// make start byte
		result[0] = MESSAGEG_HEADER;
			
		byte[] length = computeLength();
		System.arraycopy(length, 0, result, 1, this.messageLength.length);
		
		result[3] = this.unitAddress;
		
		System.arraycopy(this.messageType.asBytes(), 0, result, 4, this.messageType.getLength());
		
		// The payload starts right after the type code, at offset 5 for a normal type and 6 for an
		// extended one.
		System.arraycopy(this.payload, 0, result, 4+(this.messageType.isExtended() ? 2 : 1), this.payload.length);
		
		// checksum covers everything before the checksum and terminator
		byte[] arrayForCheckSum = new byte[result.length - 3];
		System.arraycopy(result, 0, arrayForCheckSum, 0, arrayForCheckSum.length);
		
		byte[] cs = csCalc.compute(arrayForCheckSum);
		// The checksum fills the two slots before the terminator, so it can only be computed once
		// every covered byte is in place.
		System.arraycopy(cs, 0, result, result.length-3, 2);
		
		// set end byte
		result[result.length-1] = MESSAGE_TERMINATOR;
	
		return result;
	}

	@Override
	public int decodeMessage(byte[] message) throws Exception {
	 		this.messageLength = new byte[]{message[1], message[2]};
			this.unitAddress  = message[3];
			// Both bytes are always passed, and decodeType ignores the second for a normal type,
			// so the frame needs at least six bytes.
			this.messageType = this.messageType.decodeType(new byte[]{message[4], message[5]});
		
			// payload length = message length - (checksum 2) - (message terminator 1) - (header 1) - (length 2) - (addr 1) - (message type length)
			int lenOfPayload = message.length - (1 + this.messageLength.length + 1 + this.messageType.getLength() + 2 + 1);
			this.payload =  new byte[lenOfPayload];
			System.arraycopy(message, 1 + this.messageLength.length + 1 + this.messageType.getLength(), this.payload, 0, this.payload.length);
			
			// The fields stay filled even when validation fails, so callers must check the
			// returned code.
			return checkMessageValidity(message);
	}
	
	// if all ok, returns 0. otherwise code. 0-4
	private int checkMessageValidity(byte[] message) throws UnsupportedEncodingException
	{
		// m is the frame without checksum and terminator, the span the checksum covers; checks run
		// as header, terminator, checksum, length, so the first failure decides the code 1 to 4,
		// and 0 means all passed.
		byte[] m = new byte[message.length-3];
		System.arraycopy(message, 0, m, 0, m.length);
		
		// check correct messge header
		if (message[0] != CanogaMessage.MESSAGEG_HEADER) 
			return 1;
		
		// check correct message end
		if (message[message.length-1] != CanogaMessage.MESSAGE_TERMINATOR) 
			return 2;
		
		// check checksum
		if (csCalc.isEqual(m, new byte[]{message[message.length-3],message[message.length-2]}) == false)
			return 3;
	
		// check length
		if (checkCorrectLength() == false) 
			return 4;
	
		return 0;
	}
	
	
	/**
	 * Compares the received length characters with ones recomputed from the decoded type and
	 * payload size, which amounts to checking the frame's real byte count.
	 */
	private boolean checkCorrectLength() throws UnsupportedEncodingException
	{
		byte[] len = computeLength();
		
		if (this.messageLength[0] == len[0] &&  this.messageLength[1] == len[1]) 
		{
			return true;
		}
		else
		{
			return false;
		}
		
	
	}
	private byte[] computeLength() throws UnsupportedEncodingException {
		byte[] result = new byte[2];
		// Counts every frame byte: header, two length characters, address, type code, payload, two
		// checksum characters and terminator.
		int len = 1 + 2 + 1 + this.messageType.getLength() + this.payload.length + 2 + 1;
		
		String l = Integer.toHexString(len);
		l = l.toUpperCase();
		byte[] f = l.getBytes("US-ASCII");
		
		// Example: length 8 gives "8", padded to '0','8'; length 19 gives "13". Lengths above 255
		// need three hex digits, match neither branch and leave both bytes zero.
		if (l.length() == 1)
		 {
			// pad a single hex digit with a leading '0'
			result[0] = 0x30;
			result[1] = f[0];
		 }
		else if (l.length() <=2)
		{
			result[0] = f[0];
			result[1] = f[1];
		}
		return result;
	}


	 
	@Override
	public byte[] getDataReceived() {
		return this.payload;
	}

	public byte getUnitAddress() {
		return this.unitAddress;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(this.checkSum);
		result = prime * result + Arrays.hashCode(this.payload);
		result = prime * result + Arrays.hashCode(this.messageLength);
		result = prime * result
				+ ((this.messageType == null) ? 0 : this.messageType.hashCode());
		result = prime * result + this.unitAddress;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CanogaMessage other = (CanogaMessage) obj;
		if (!Arrays.equals(this.checkSum, other.checkSum)) {
			return false;
		}
		if (!Arrays.equals(this.payload, other.payload)) {
			return false;
		}
		if (!Arrays.equals(this.messageLength, other.messageLength)) {
			return false;
		}
		if (this.messageType == null) {
			if (other.messageType != null) {
				return false;
			}
		} else if (!this.messageType.equals(other.messageType)) {
			return false;
		}
		if (this.unitAddress != other.unitAddress) {
			return false;
		}
		return true;
	}


}
