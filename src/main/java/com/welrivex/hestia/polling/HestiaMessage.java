/*
 * Wraps one command and its reply: toByteArray encodes the outgoing type, and decodeMessage keeps
 * everything after the reply's first byte for getDataReceived.
 */
package com.welrivex.hestia.polling;

import com.wellalin.pollingsystem.TrafficLoggerMessage;

public class HestiaMessage extends TrafficLoggerMessage
{
	private EnumHestiaMessageType type;
	
	private byte[] data;
	
	public HestiaMessage()
	{
		this.type = EnumHestiaMessageType.NONE;
	}
	
	public HestiaMessage (EnumHestiaMessageType type, byte[] data)
	{
		this.type = type;
		this.data = data;
	}
	
	
	public EnumHestiaMessageType getType()
	{
		return type;
	}

	@Override
	public byte[] toByteArray() throws Exception
	{
		if (type == EnumHestiaMessageType.GET_STAT_DATA)
		{
			// The stat file number travels as a signed byte, so 1 to 127 stay as they are,
			// negatives gain 256 and 0 becomes 256; 200, sent as (byte)-56, comes back as 200.
			int statFileNum = data[0];
			if (statFileNum <= 0)
				statFileNum += 0x100;
			return type.getStatNumber(statFileNum);
		}
			
		return type.getBytes();
	}

	@Override
	public int decodeMessage(byte[] message) throws Exception
	{
		data = new byte[message.length-1];
		System.arraycopy(message, 1, data, 0, data.length);
		return message.length;
	}

	@Override
	public byte[] getDataReceived()
	{
		return data;
	}
}
