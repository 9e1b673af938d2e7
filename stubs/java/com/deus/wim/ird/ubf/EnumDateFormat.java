/*
 * Stand-in for the com.deus.wim.ird library, which no registry serves: the date order a Diamond
 * counter shows.
 */
package com.deus.wim.ird.ubf;

public enum EnumDateFormat {
	MDY, DMY, YMD;

	/** The format of the code 0-2, given as a number or as its ASCII digit. */
	public static EnumDateFormat decodeFromInt(byte code) {
		return values()[code & 0x0F];
	}
}
