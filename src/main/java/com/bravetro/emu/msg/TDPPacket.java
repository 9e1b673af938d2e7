/*
 * Holds one TDP packet's begin/end tags, type, checksum and raw payload. setPayload loads, by
 * reflection, the message class in this package whose simple name equals the TDPPacketType
 * constant name, then hands it the payload. Static helpers read strings and integers at a given
 * offset.
 */
package com.bravetro.emu.msg;

import com.wellalin.traffic.common.ByteUtils;

public class TDPPacket {

  public static final int BEGIN_TAG = 0xBAAC;
  
  public int	beginTag = BEGIN_TAG;
  
  public int	packetType;
  public TDPPacketType getPacketType() {
    // packetType is used as the ordinal. A value outside 0-23 throws
    // ArrayIndexOutOfBoundsException.
    return TDPPacketType.values()[packetType];
  }
  
  private byte[] _rawpayload = new byte[] {};
  
  public TDPPacketMessage_Receive msg=null;

   public final void setPayload(final byte[] payload, final int startPos) throws Exception {
     _rawpayload = payload;
     
     // For example, packetType 13 resolves to com.bravetro.emu.msg.Firmware_Version. A type with
     // no class of that name here makes Class.forName throw ClassNotFoundException.
     final String className = this.getClass().getPackage().getName() + "." + getPacketType().name();
     
     msg = (TDPPacketMessage_Receive) Class.forName(className).newInstance();
     // This only stores the data. Decoding happens later, when compute() is called on msg.
     msg.setResponse(payload, startPos);
  }
  
  public int	checksum;
  
  public static final int END_TAG = 0xAFC3;
  public int	endTag = END_TAG;

	public static String getString(final byte[] data, final int pos, final int number) {
		final StringBuilder result = new StringBuilder();

		for (int i = 0; i < number; i++) {
			result.append((char) data[pos + i]);
		}

		return result.toString();
	}

	public static long getLong4(final byte[] data, final int pos) {
		return ByteUtils.convertMotorolaToIntel(data[pos + 0], data[pos + 1], data[pos + 2], data[pos + 3]);
	}

  public static int getInt2(final byte[] data, final int pos) {
    // Passes the second byte first, unlike getLong4, which passes its bytes in order.
    return ByteUtils.convertMotorolaToIntel(data[pos + 1], data[pos + 0]);
  }

  public byte[] asBytes() {
    return _rawpayload;
  }
}
