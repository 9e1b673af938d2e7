/*
 * Holds the ASCII command texts for the Hestia logger and turns them into bytes ending in a
 * carriage return. NONE and GET_STAT_DATA carry no text; HestiaMessage.toByteArray sends
 * GET_STAT_DATA through getStatNumber instead.
 */
package com.welrivex.hestia.polling;

public enum EnumHestiaMessageType
{
	NONE,
	
	GET_STAT_DATA,
	
	INITVID ("INITVID"),
	
	GET_MEM_DATA ("VIDEMEM /S"),
	GET_MEM_DATA_CON ("VIDEMEM /C /S"),
	GET_AND_CLEAR_MEM_DATA ("VIDEMEM /S /I"),
	GET_AND_CLEAR_MEM_DATA_CON ("VIDEMEM /C /S /I"), 
	
	LOCTET_MAITRE ("LOCTET MAITRE"),
	LCONF_M ("LCONF /M"),
	LCONF_I ("LCONF /I"),
	LCONF_V ("LCONF /V"),
	
	ECOM ("-1120EOCTET ECOM21"),
	GET_MEMORY_STATUS ("-1190ETATMEM");

	private enum EnumSwitch {
		S,I,
		C,
		V,
		M;
	}
	
	private String data;
	
	private EnumHestiaMessageType()
	{
	}
	
	private EnumHestiaMessageType(String data)
	{
		this.data = data;
	}
	
	/**
	 * Keeps only the low 8 bits of each char and appends '\r', so "LCONF /M" (8 chars) becomes 9
	 * bytes.
	 */
	private byte[] stringTocharBytes (String command)
	{
		byte[] result = new byte[command.length()+1];
		char[] chars = command.toCharArray();
		for (int idx=0;idx<command.length();idx++)
			result[idx] = (byte)(chars[idx]);
		
		result[result.length-1] = (byte)('\r');
		return result;		
	}
	
	public byte[] getBytes()
	{
		return stringTocharBytes(data);
	}
	
	/**
	 * For 125 this builds "LTAB F125/S" plus '\r'; EnumSwitch.S prints as "S".
	 */
	public byte[] getStatNumber (int statNumber)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("LTAB F")
		.append(statNumber)
		.append('/')
		.append(EnumSwitch.S);
		return stringTocharBytes(sb.toString());
	}
}
