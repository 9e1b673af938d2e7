/*
 * Reads header fields by fixed position from a raw byte buffer: a start marker test at index 0,
 * the source address at index 1 and the destination address at index 2.
 */
package com.weldatra.xl1000;

public class PacketStructure
{
	private byte[] data = null;

	public boolean getStartOrEnd() {
		return data[0] == 0x02;
	}

	public byte getSourceAddress() {
		return data[1];
	}

	public CommsMessageEnum getMessageID() {
		return CommsMessageEnum._0x04;
	}

	public byte getDestinationAddress() {
		return data[2];
	}

	public void addData(byte[] bytes) {
	}
	
	
	
}
