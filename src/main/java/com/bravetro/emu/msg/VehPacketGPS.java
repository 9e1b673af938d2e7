/*
 * GPS record type that decodes nothing and reports a fixed 31-byte length, so Vehicle's record
 * loop advances past it.
 */
package com.bravetro.emu.msg;

public class VehPacketGPS extends Vehicle.VehPacket {

  public VehPacketGPS(VehicleHeader h, int vc) {
    super(h, vc);
  }

  @Override
  public int doSetData(Configuration config, Extra_Configuration extendedConfig, byte[] payload, int startingPos) throws VehiclePacketException {
    // record is skipped without decoding
    return 31; 
  }

}
