/*
 * Decodes a temperature record as one skipped byte, one temperature byte and a 4-byte serial
 * number.
 */
package com.bravetro.emu.msg;

import com.wellalin.traffic.common.ByteUtils;

public class VehPacketTemperature extends Vehicle.VehPacket {

  public int Temperature;
  public long Serial_Number;

  public VehPacketTemperature(VehicleHeader h, int vc) {
    super(h, vc);
  }

  @Override
  public int doSetData(Configuration config, Extra_Configuration extendedConfig, byte[] payload, int startingPos) throws VehiclePacketException  {
    int pos = startingPos;
    pos++; // skip Sign-in state
    Temperature = ByteUtils.signedToUnsigned( payload[pos++] );
    Serial_Number = TDPPacket.getLong4(payload, pos);
    pos += 4;
    
    // This is always 6 (1 + 1 + 4), which the caller adds to its consumed count.
    return pos - startingPos;
  }

}
