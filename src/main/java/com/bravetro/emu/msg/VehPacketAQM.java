/*
 * Decodes an air-quality record with a fixed 32-byte layout. The layout is two skipped flag bytes,
 * two 12-character level strings, wind speed, wind direction, a flag byte whose bit 7 gives wet or
 * dry, road temperature, a padding byte and a checksum byte.
 */
package com.bravetro.emu.msg;

import com.wellalin.traffic.common.ByteUtils;

public class VehPacketAQM extends Vehicle.VehPacket {

  public String NO2_Level;

  public String PM10_Level;
  public int Wind_Speed;
  public int Wind_Direction;
  public int Air_Temperature;
  public boolean Dry_or_Wet;
  public int Road_Temperature;
  
  public VehPacketAQM(final VehicleHeader h, final int vc) {
    super(h, vc);
  }

  /**
   * @return number of bytes read
   */
  public int doSetData(final Configuration config, final Extra_Configuration extendedConfig, final byte[] payload, final int startingPos) throws VehiclePacketException  { 
    // Any failure, for example an index past the payload end, is wrapped with this record in a
    // VehiclePacketException, which Vehicle.doSetData catches.
    try {
      return _doSetData(config, payload, startingPos);
      
    } catch (Exception ex) {
      throw new VehiclePacketException(this, ex);
    }
  }

  private int _doSetData(final Configuration config, final byte[] payload, int startingPos) throws Exception
  {
    int pos = startingPos;
    
    pos++; // skip Sign-in state
    pos++; // skip Automatic/driver
    NO2_Level = TDPPacket.getString(payload, pos, 12);
    pos += 12;
    PM10_Level = TDPPacket.getString(payload, pos, 12);
    pos += 12;
    Wind_Speed = ByteUtils.signedToUnsigned( payload[pos++] );
    Wind_Direction = ByteUtils.signedToUnsigned( payload[pos++] );
    // Air temperature is not read from the payload; it is set to 0.
    Air_Temperature = 0;
    // Bit 7 tests mask 128 of this flag byte. pos then moves past the byte.
    Dry_or_Wet = super.getBit(payload[pos], 7);
 
    pos++;
    Road_Temperature = ByteUtils.signedToUnsigned( payload[pos++] );
    pos++; // padding
    pos++; // checksum
    
    // With this layout the count is 1+1+12+12+1+1+1+1+1+1 = 32.
    return pos - startingPos; // number of bytes read (Must not be 0)
  }

  public String toString() { 
    
    return "N02: " + NO2_Level + " PM10: " + PM10_Level + " Wind: " + Wind_Speed + " WindDir: " +
        Wind_Direction;
  }

}
