/*
 * Decodes a vehicle packet. It first reads a 28-byte header, then walks Number_of_bytes of
 * records. The low 7 bits of each record's first byte choose a record class, which decodes itself
 * and returns its length. Temperature, air-quality and GPS records go to vehPackets, and all other
 * records go to vehicles. setConfig should be called before compute so each record receives the
 * configuration. If a record fails, the exception is kept in error and decoding stops, but records
 * already decoded stay in the lists.
 */
package com.bravetro.emu.msg;

import com.deus.wim.hitrac.MAGIC_CLASS;

import java.util.ArrayList;
import java.util.List;

public final class Vehicle extends TDPPacketMessage_Receive {

  public final VehicleHeader header = new VehicleHeader();
  
  public final List<VehPacket> vehPackets = new ArrayList<VehPacket>();
  public final List<VehicleOther> vehicles = new ArrayList<VehicleOther>();
  
  /**
   * Stays null until setConfig is called, and is passed as-is to each record's doSetData.
   */
  private Configuration config;
  private Extra_Configuration extendedConfig;
  private WIM_Configuration wconfig;
  
  /**
   * Set only when a record throws; it stays null on a fully decoded packet.
   */
  public VehiclePacketException error;

  public void setConfig(Configuration config, final Extra_Configuration extendedConfig, final WIM_Configuration wconfig ) {
    this.config = config;
    this.extendedConfig = extendedConfig;
    this.wconfig = wconfig;
  }
  
  @Override
  protected final int doSetData(final byte[] payload, int startingPos) throws Exception {

    // The header is 4+4+4+2+2+6+6 = 28 bytes, and the records begin right after it.
    header.Site_number = TDPPacket.getLong4(payload, startingPos);
    startingPos += 4;
    header.Equipment_number = TDPPacket.getLong4(payload, startingPos);
    startingPos += 4;
    header.Serial_number = TDPPacket.getLong4(payload, startingPos);
    startingPos += 4;
    header.Temperature = TDPPacket.getInt2(payload, startingPos);
    startingPos += 2;
    // This is the length of the record area after the header, and it bounds the loop below.
    header.Number_of_bytes = TDPPacket.getInt2(payload, startingPos);
    startingPos += 2;
    
    // Each time byte is stored as a signed Java byte widened to int.
    header.Start_time.set(0, payload[startingPos++]);
    header.Start_time.set(1, payload[startingPos++]);
    header.Start_time.set(2, payload[startingPos++]);
    header.Start_time.set(3, payload[startingPos++]);
    header.Start_time.set(4, payload[startingPos++]);
    header.Start_time.set(5, payload[startingPos++]);
    
    header.End_time.set(0, payload[startingPos++]);
    header.End_time.set(1, payload[startingPos++]);
    header.End_time.set(2, payload[startingPos++]);
    header.End_time.set(3, payload[startingPos++]);
    header.End_time.set(4, payload[startingPos++]);
    header.End_time.set(5, payload[startingPos++]);
    
    // used counts bytes consumed in the record area. vehsInPacket counts every record decoded, of
    // any kind, and is passed to vehicle-like records.
    int used = 0;
    int vehsInPacket = 0;
    // Example: with Number_of_bytes 38, a temperature record (6) and an air-quality record (32)
    // bring used to 38, and the loop ends.
    while (used < header.Number_of_bytes) {
      
      int vclass = payload[startingPos+used];

      int vehused = 0;
      
      // This drops the top bit. A first byte of 0xFC reads as -4, and -4 & 0x7F = 124, which
      // selects an air-quality record.
      vclass &= 0x7F;

      VehPacket p = null;
      switch (vclass) {
      
        case 127: p = new VehPacketTemperature(header, vclass);
              vehPackets.add(p);
              break;
        case 124: p = new VehPacketAQM(header, vclass);
              vehPackets.add(p);
              break;
              
        case 121:  p = new VehPacketGPS(header, vclass);
              vehPackets.add(p);
        break;
        
        case 120: 
          p = new Vehicle120Abnormal(header, vehsInPacket);
        vehicles.add((VehicleOther) p);
        break;
        
        case 119: 
          p = new VehicleUnknown119(header, vehsInPacket);
          vehicles.add((VehicleOther) p);
        break;
        
      default:
        // Classes above MAGIC_CLASS.LAST_ACTUAL.ID and up to LAST_UC.ID get their axle count from
        // their class offset. Every other class falls back to VehicleOther.
        if (vclass  > MAGIC_CLASS.LAST_ACTUAL.ID && vclass <= MAGIC_CLASS.LAST_UC.ID) {
          p = new VehicleUnknown110To118(header, vehsInPacket, vclass);
        } else {
          p = new VehicleOther(header, vehsInPacket, vclass);
        }
        // The cast holds because every class built in this branch and in the 119 and 120 cases is
        // a VehicleOther.
        vehicles.add((VehicleOther) p);
      }

      try {
        // The record returns its own length. A record returning 0 would leave used unchanged, and
        // the loop would read the same record again.
        vehused = p.doSetData(config, extendedConfig, payload, startingPos + used);
        used += vehused;
        vehsInPacket++;

      } catch (final VehiclePacketException vpe) {
        this.error = vpe;
        
        // This returns the start of the record area, not a position past the records, so the
        // failed record and any after it are not consumed.
        return startingPos;
      }
    }
    
    // Returns the position just past the records.
    return startingPos + used;
  }

  public String toString() {
    return header.Start_time.toString() + " " + header.Site_number + " vehicles:" + vehicles.size() + " vehicleOther:" + vehPackets.size();
  }
  
  public abstract static class VehPacket {
    /**
     * Index n holds 2^n, so bit 7 maps to 128.
     */
    private final static int[] BITMASKS = { 1,2,4,8,16,32,64,128 };

    public final int Class_index;
    public final VehicleHeader header;

    /**
     * bit must be 0-7 or an ArrayIndexOutOfBoundsException is thrown. Sign extension of b does not
     * change the result, because the mask keeps one low bit.
     */
    protected boolean getBit(final byte b, final int bit) {
      return (b & BITMASKS[bit]) > 0;
    }
    
    protected VehPacket(final VehicleHeader h, final int vclass) {
      this.header = h;
      Class_index = vclass;
    }

    public abstract int doSetData(final Configuration config, final Extra_Configuration extendedConfig, final byte[] payload, int startingPos) throws VehiclePacketException ;
  }

  public static class Vehicle120Abnormal extends VehicleOther {
    
    /**
     * The class is fixed at 120 whatever the caller's byte was.
     */
    protected Vehicle120Abnormal(final VehicleHeader h, final int vehsInPacket) {
      super(h, vehsInPacket, 120);
    }
  }

  public static class VehicleUnknown119 extends VehicleOther {
    
    public VehicleUnknown119(final VehicleHeader h, final int numberInPacket) {
      super(h, numberInPacket, 119);
    }

    @Override
    protected int getNumberOfAxlesFromClassIndex(final Configuration config, final int newVCByte) {
      return 0;
    }
  }

  public static class VehicleUnknown110To118 extends VehicleOther {
    
    protected VehicleUnknown110To118(final VehicleHeader h, final int vehsInPacket, final int vclass) {
      super(h, vehsInPacket, vclass);
      
    }

    @Override
    protected int getNumberOfAxlesFromClassIndex(final Configuration config, final int newVCByte) {
      return Class_index - MAGIC_CLASS.UNCLASSIFIED_2AXLE.ID + MAGIC_CLASS.UNCLASSIFIED_2AXLE.axles;
    }
  }
}
