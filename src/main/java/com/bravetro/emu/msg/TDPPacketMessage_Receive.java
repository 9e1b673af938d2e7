/*
 * Base for received messages. setResponse stores the payload and offset, and compute later passes
 * them to the subclass's doSetData, which returns the next read position.
 */
package com.bravetro.emu.msg;

public abstract class TDPPacketMessage_Receive {

  private byte[] dataReceived;
  
  private int startingPos;

  public final void setResponse(final byte[] payload, final int startingPos) {
    dataReceived = payload;
    this.startingPos = startingPos;
  }

  /** @return the next starting position */ 
  public final int compute() throws Exception {
    // If setResponse was not called first, the payload given to doSetData is null.
    return doSetData(dataReceived, startingPos);
  }

  protected abstract int doSetData(final byte[] payload, int startingPos) throws Exception ;

  public final byte[] getDataReceived() {
    return dataReceived;
  }
}
