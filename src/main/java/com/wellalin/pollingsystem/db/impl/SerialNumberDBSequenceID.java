/*
 * Generates fixed-width serial strings made of a prefix, zero padding and a right-aligned counter.
 * For example, setParams("AB", 8) leaves 6 digits, so counter 42 yields "AB000042". setParams must
 * run first: with the defaults, length and maxIntegerLength are 0, so the first call already
 * returns null.
 */
package com.wellalin.pollingsystem.db.impl;

import java.util.HashSet;
import java.util.Set;

public class SerialNumberDBSequenceID {

	private String fixedStartsWith = "";
	private int length; 
	private int maxIntegerLength;
	
	/**
	 * Clamps maxLength to the range 3 to 32, then requires the prefix to leave at least 4
	 * characters. A maxLength of 3 is therefore always rejected, because even an empty prefix
	 * exceeds 3 - 4 = -1.
	 */
	public void setParams(String startsWith, int maxLength) throws Exception {
		if (maxLength < 3) maxLength = 3;
		if (maxLength > 32) maxLength = 32;
		if (startsWith.length() > maxLength - 4) throw new Exception("Invalid value for serial number");
		this.length = maxLength;
		this.fixedStartsWith = startsWith;
		this.maxIntegerLength = this.length - this.fixedStartsWith.length();
	}
	
	private int currentID = 1;
	private int guessJump = 1;
	
	/**
	 * Returns null once the counter has more digits than fit after the prefix; each successful
	 * call advances the counter by guessJump.
	 */
	public String getNextValue(){
		final String currentIDVal = Integer.toString(currentID); 
		if (currentIDVal.length() > maxIntegerLength){
			return null;
		}
		char[] result = new char[this.length];
		for(int i = 0; i < result.length; i++){ result[i] = '0'; } 
		for(int i = 0; i < this.fixedStartsWith.length(); i++){
			result[i] = this.fixedStartsWith.charAt(i);
		}
		for(int i = 0; i < currentIDVal.length(); i++){
			int pos = this.length - currentIDVal.length() + i;
			result[pos] = currentIDVal.charAt(i);
		}
		currentID += guessJump;
		return new String(result);
	}
	
	/**
	 * Collects values into a set, so once the counter overflows the repeated nulls collapse to one
	 * entry and fewer than count values come back.
	 */
	public Set<String> getNextValues(int count){
		Set<String> result = new HashSet<String>();
		for(int i = 0; i < count; i++){
			result.add(getNextValue());
		}
		return result;
	}
	
	
}
