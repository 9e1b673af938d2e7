/*
 * Static helpers that turn ASCII text fields from Canoga frames into numbers and bit flags. Hex or
 * decimal characters are collected into a string and parsed with Integer.parseInt, and intToBits
 * splits a value into eight flags.
 */
package com.quamemex.canoga.polling;

import java.util.ArrayList;

public class CanogaUtils {
	public static final char DELIM = ',';
	
	public static int byteToInt(byte data)
	{
		StringBuffer sb = new StringBuffer();
		sb.append((char)data);
		
		// Reads one ASCII hex character, so 'A' gives 10; a non-hex byte throws
		// NumberFormatException.
		return Integer.parseInt(sb.toString(),16);
	}
	
	// get any size of int data depending on number of bytes to read
	public static int bytesToInt(byte[] data, int start, int length)
	{
		StringBuilder sb = new StringBuilder();
		
		for (int idx = start; idx < start+length; idx++)
		{
			sb.append((char) data[idx]);
		}
		// Example: bytes '0','1','F' give 0x01F = 31; a length of 0 leaves an empty string and
		// throws NumberFormatException.
		return Integer.parseInt(sb.toString(),16);
	}
	
	public static int bytesToInt(ArrayList<Byte> data, int start, int length)
	{
		StringBuilder sb = new StringBuilder();
		
		for (int idx = start; idx < start+length; idx++)
		{
			sb.append((char) data.get(idx).byteValue());
		}
		return Integer.parseInt(sb.toString(),16);
	}
	
	
	public static boolean[] intToBits(int value)
	{
		boolean[] result = new boolean[8];
		String s = Integer.toString(value, 2);
		
		for (int idx = 0; idx < result.length; idx++)
		{
			if (idx < s.length())
			{
			// Index 0 is the least significant bit: 10 is "1010", giving false, true, false, true,
			// then false; only the low eight bits are kept.
			result[idx] = (s.charAt(s.length() - 1 - idx) == '0') ? false : true;
			}
			else
			{
				result[idx] = false;
			}
		}
		
		return result;
	}
	
	public static boolean[] intToBits(byte[] data, int start, int length)
	{
		return (intToBits(bytesToInt(data,start, length)));
	}	
	
	public static int fromBDC(byte[] data, int start, int len)
	{
		StringBuilder sb = new StringBuilder();
		
		for (int idx = start; idx < start+len; idx++)
		{
			sb.append((char) data[idx]);
		}
		// Parses decimal ASCII digits, so '4','7' give 47.
		return Integer.parseInt(sb.toString()) ;
	}
	
	public static byte[] toBDC(int value)
	{
		byte[] result = new byte[2];
		
		// Yields raw digit values, not ASCII characters: 47 gives bytes 4 and 7.
		result[0] = (byte)(value/10);
		result[1] = (byte)(value%10);
		
		return result;
	}
	

	
}
