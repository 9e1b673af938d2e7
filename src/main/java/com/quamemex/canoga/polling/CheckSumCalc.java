package com.quamemex.canoga.polling;

import java.io.UnsupportedEncodingException;

class CheckSumCalc {
	
	/**
	 * XOR of every byte, returned as two uppercase ASCII hex characters. For example, an XOR of
	 * 0x0B gives '0','B', and empty data gives '0','0'.
	 */
	public byte[] compute(byte[] data) throws UnsupportedEncodingException {
		byte bitxOr = 0;
		for (int idx = 0; idx < data.length; idx++) {
			bitxOr ^= data[idx];
		}

		// always at least three hex digits, so the last two are the checksum byte
		String s = Integer.toHexString((bitxOr & 0xFF) | 0x100);
		s = s.substring(s.length()-2).toUpperCase();
		return s.getBytes("US-ASCII");
	}

	/**
	 * check must hold at least two bytes.
	 */
	public boolean isEqual(byte[] data, byte[] check) throws UnsupportedEncodingException {
		byte[] computed = compute(data);
		return computed[0] == check[0] && computed[1] == check[1];
	}

}
