/*
 * Lists the Culway commands with the text sent for each and whether a reply is expected. Every
 * command sends its own name and expects a reply, except MLISTS2, which sends "MLIST S2", and
 * SWAP, which expects none.
 */
package com.dorlevio.culway;

public enum EnumCulwayMessageTypes {
	HEAD, SWAP(false), 
	MLISTS2("MLIST S2"), MNEW, MFREE,
	DATE, TIME;

	private final String command;
	private final boolean hasResponse; 
	;
	
	EnumCulwayMessageTypes()
	{
		command = this.name();
		hasResponse = true;
	}

	EnumCulwayMessageTypes(String command)
	{
		this.command = command;
		this.hasResponse = true;
	}

	EnumCulwayMessageTypes(boolean hasResponse)
	{
		command = this.name();
		this.hasResponse = hasResponse;;
	}

	
	public static EnumCulwayMessageTypes fromBytes(byte[] data)
	{
		for(EnumCulwayMessageTypes mt : EnumCulwayMessageTypes.values())
		{
			if(mt.bytesMatch(data))
			{
				return mt;
			}
		}
		return null;
	}
	/**
	 * Data matches when it is exactly one byte longer than the command and starts with its bytes;
	 * the last byte is not checked. For example, HEAD matches any 5 bytes starting H, E, A, D.
	 * fromBytes returns the first match in declaration order, or null.
	 */
	private boolean bytesMatch(byte[] data) {
		byte[] thisBytes = command.getBytes();
		if(thisBytes.length!=data.length-1) return false;
		for(int idx=0;idx<thisBytes.length;idx++)
		{
			if(thisBytes[idx]!=data[idx]) return false;
		}
		
		return true;
	}
	public String getCommand() {
		return command;
	}
	
	public boolean hasResponseMessage() {
		return hasResponse;
	}
	
	
}
