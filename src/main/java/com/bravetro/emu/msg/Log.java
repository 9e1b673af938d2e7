/*
 * Log packet message whose decoding reads nothing and returns position 0.
 */
package com.bravetro.emu.msg;

public class Log extends TDPPacketMessage_Receive  {

  @Override
  protected int doSetData(final byte[] payload, int startingPos) throws Exception {
 
    return 0;
  }
}
