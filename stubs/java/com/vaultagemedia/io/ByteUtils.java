/*
 * Stand-in for the com.vaultagemedia.io library, which no registry serves: the byte helpers
 * that the project calls.
 */
package com.vaultagemedia.io;

public class ByteUtils {

	public static int signedToUnsigned(byte b) {
		return b & 0xFF;
	}

	/** Reads length bytes from offset, least significant first. */
	public static long bytesToLongLittleEndian(byte[] buffer, int offset, int length) {
		long result = 0;
		for(int i = length - 1; i >= 0; i--)
			result = (result << 8) | signedToUnsigned(buffer[offset + i]);
		return result;
	}

	/** Writes the value's low length bytes at offset, least significant first. */
	public static void longToBytesLittleEndian(long value, int offset, int length, byte[] dest) {
		for(int i = 0; i < length; i++)
			dest[offset + i] = (byte) (value >> (8 * i));
	}
}
