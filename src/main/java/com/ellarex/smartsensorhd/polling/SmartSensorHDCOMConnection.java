package com.ellarex.smartsensorhd.polling;

import com.wellalin.pollingsystem.MessageEndCondition;
import com.wellalin.pollingsystem.MessageEndList;
import com.wellalin.pollingsystem.TrafficLoggerCOMConnection;
import com.wellalin.pollingsystem.TrafficLoggerMessage;

import dorrolia.SerialPortWrapper;

public class SmartSensorHDCOMConnection extends TrafficLoggerCOMConnection 
{
	@Override
	protected void setDataStopParityBitSettings(int baudRate, SerialPortWrapper serialPort) throws Exception
	{
		// 8 data bits, 1 stop bit, no parity.
		serialPort.setBits_8_1_NONE(baudRate);
	}

	@Override
	public TrafficLoggerMessage createResponse() 
	{
		return new SmartSensorHDMessage();
	}

	@Override
	protected void addEndConditions(MessageEndList result) 
	{
		result.addCondition(new EndCondition());
	}

	private static class EndCondition extends MessageEndCondition
	{
		/**
		 * Bytes in a frame that the body size field does not count.
		 */
		private final int THINGS_NOT_IN_SIZE = 12;
		
		@Override
		public boolean isDone(byte[] sentMessage, int actualNumberRead) 
		{
			// The size byte is at index 9, so at least 10 bytes must arrive before it can be read.
			if(responseData.size() < 10) {return false;}
			
			//53 64 00 55 65 00 00 66 05 04 00 => responseData contents
			//0  1  2  3  4  5  6  7  8  9  10
			
			//0x04 in this example is the size of the body, read unsigned (0-255)
			// With a size of 0x04, a frame is complete at exactly 16 bytes. A reply may hold several
			// frames back to back (one per lane): it is complete when the bytes end at a frame's end.
			int end = 0;
			while(responseData.size() >= end + 10) {
				end += (responseData.get(end + 9) & 0xff) + THINGS_NOT_IN_SIZE;
			}
			return responseData.size() == end;
		}
	}
}
