/*
 * Turns raw protocol bytes into unsigned numbers: it joins big-endian pairs and quads and splits
 * off a high nibble.
 */
package com.wellalin.traffic.common;

/**
 * Byte helpers for the binary device protocols.
 */
public class ByteUtils {

	public static int signedToUnsigned(byte b) {
		// The mask drops Java's sign extension, so byte -1 gives 255.
		return b & 0xFF;
	}

	/** Joins two bytes, the high-order byte first. */
	public static int convertMotorolaToIntel(byte high, byte low) {
		return (signedToUnsigned(high) << 8) | signedToUnsigned(low);
	}

	/** Joins four bytes, the most significant first. */
	public static long convertMotorolaToIntel(byte b0, byte b1, byte b2, byte b3) {
		// The cast to long before the shift keeps the result unsigned, so four 0xFF bytes give
		// 4294967295.
		return ((long) convertMotorolaToIntel(b0, b1) << 16) | convertMotorolaToIntel(b2, b3);
	}

	/** The upper four bits of the byte. */
	public static int getHighHalf(byte b) {
		// The mask clears the sign bits that the shift copies in, so 0xA5 gives 10.
		return (b >> 4) & 0x0F;
	}
}
