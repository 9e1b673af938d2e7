/*
 * Carries one EMU exchange: toByteArray sends whatever the send supplier produces, and
 * decodeMessage parses a reply, keeping its payload message in receive for getDataReceived.
 */
package com.bravetro.emu.polling;

import com.bravetro.emu.msg.TDPInstruction;
import com.bravetro.emu.msg.TDPPacket;
import com.bravetro.emu.msg.TDPPacketMessage_Receive;
import com.bravetro.emu.msg.TDPPacketMessage_Send;
import com.wellalin.pollingsystem.TrafficLoggerMessage;

public class EMUMessage extends TrafficLoggerMessage
{
	// Unless set otherwise, the message asks the unit for its Connect structure (XA).
	public TDPPacketMessage_Send send = TDPInstruction.XA::toBytes;
	public TDPPacketMessage_Receive receive;
	
	@Override
	public byte[] toByteArray()throws Exception
	{
		return send.getData();
	}
	@Override
	public int decodeMessage(byte[] message) throws Exception
	{
		TDPPacket p = new TDPPacket();
		// Under four bytes there is no type field, so the bytes are reported consumed without
		// setting receive.
		if (message.length < 4)
			return message.length;
		
		// The packet type is the two-byte value at offset 2, and the payload starts at offset 4.
		p.packetType =TDPPacket.getInt2(message, 2);
		
		p.setPayload(message, 4);
		receive = p.msg;
		
		if (p.msg != null)
			p.msg.compute();
		
		return message.length;
	}
	
	@Override
	public byte[] getDataReceived()
	{
		// receive stays null until a decoded packet yields a message.
		return receive.getDataReceived();
	}
	

}
