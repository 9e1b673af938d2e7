/*
 * Wraps a Z1Message for the polling framework. It builds outgoing read requests, and it decodes a
 * received byte stream into a chain of messages linked through nextMessage.
 */
package com.ellarex.smartsensorhd.polling;

import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.ellarex.smartsensorhd.z1.Z1Message;
import com.ellarex.smartsensorhd.z1.Z1Protocol;

public class SmartSensorHDMessage extends TrafficLoggerMessage
{
	public Z1Message msg;
		
	public static SmartSensorHDMessage createSendRead(SmartSensorHDCommands cmd, int destinationID, int bodySize)
	{
		SmartSensorHDMessage result = new SmartSensorHDMessage();
		result.msg = new Z1Message();
		// A body size of zero or less falls back to 3.
		result.msg.setBody_Size(bodySize > 0 ? bodySize : 0x3);
		result.msg.body.setHeader(cmd.ID, 0, 0);
		// A negative destination ID sends the request to all sensors instead of one.
		if(destinationID >= 0) {result.msg.header.setDestinationID(destinationID);}
		else {result.msg.header.setDestination_ALL();}
		// The CRC is computed last, after the header and body are set, so it covers their final
		// values.
		result.msg.recomputeCRC();
		return result;
	}
	
	@Override public byte[] toByteArray() throws Exception
	{
		return msg.toByteArray();
	}

	@Override
	public int decodeMessage(byte[] message) throws Exception 
	{
		byte [] dest = slice(message, 0);
		msg = new Z1Message();
		Z1Message m = msg;
		int result = Z1Protocol.createMessage(dest, m);
		// Treats each result as the number of bytes consumed. For 32 bytes that hold two 16-byte
		// frames, the first parse returns 16, the rest is sliced and parsed into nextMessage, and
		// that parse returns 16, which ends the loop. The value returned is from the last parse
		// and is relative to the last slice.
		while((result > 0) && (result < dest.length))
		{
			dest = slice(dest, result);
			m.nextMessage = new Z1Message();
			m = m.nextMessage;
			result = Z1Protocol.createMessage(dest, m);
		}
		return result;
	}

	/**
	 * Returns a new array holding the bytes from the given offset to the end.
	 */
	private byte[] slice(byte[] message, int starting) 
	{
		byte [] result = new byte[message.length - starting];
		System.arraycopy(message, starting, result, 0, result.length);
		return result;
	}

	@Override public byte[] getDataReceived() 
	{
		return msg.toByteArray();
	}
	
	@Override public String toString()
	{
		return msg.toString();
	}
}
