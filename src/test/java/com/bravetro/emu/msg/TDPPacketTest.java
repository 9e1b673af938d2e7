/*
 * Pins TDPPacket's byte order: two-byte values are low byte first and four-byte values high byte
 * first, so 0xAC, 0xBA reads as 0xBAAC.
 */
package com.bravetro.emu.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The TDP numbers go through ByteUtils.convertMotorolaToIntel. */
class TDPPacketTest {

	@Test
	void twoBytesAreLowFirstAndFourBytesHighFirst() {
		byte[] data = { (byte) 0xAC, (byte) 0xBA, (byte) 0x80, 0x01, 0x02, (byte) 0xFF };
		assertEquals(0xBAAC, TDPPacket.getInt2(data, 0));
		assertEquals(0xFF02, TDPPacket.getInt2(data, 4));
		// Read from index 1 into a long, so a top byte of 0xBA still gives a positive value.
		assertEquals(0xBA800102L, TDPPacket.getLong4(data, 1));
	}
}
