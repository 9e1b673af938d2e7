/*
 * Stand-in for the com.deus.wim.ird library, which no registry serves: how a Diamond counter
 * stores a file.
 */
package com.deus.wim.ird.ubf;

public enum EnumStorageModeOfFile {
	binned, perVehicle;

	/** The mode of the code 0-1, given as a number or as its ASCII digit. */
	public static EnumStorageModeOfFile decodeFromInt(byte code) {
		return values()[code & 0x0F];
	}
}
