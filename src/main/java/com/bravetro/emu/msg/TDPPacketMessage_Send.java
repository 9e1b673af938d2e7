/*
 * Contract for outgoing messages, which supply their encoded bytes through getData.
 */
package com.bravetro.emu.msg;

public interface TDPPacketMessage_Send {

  byte[] getData() throws Exception;
}
