/*
 * Holds the decoded header of a vehicle packet, which Vehicle passes to each record it builds, and
 * formats these fields for display.
 */
package com.bravetro.emu.msg;

public class VehicleHeader {
  
  public long Site_number;
  public long Equipment_number;
  public long Serial_number;
  public int Temperature;
  public int Number_of_bytes;

  public final TimeData Start_time = new TimeData();
  public final TimeData End_time = new TimeData();
  
  public String toString() {
    return "VehicleHeader " + Start_time.toString() + " Site:" + Site_number + " Equipment: " + Equipment_number + " Serial: " + Serial_number + " Bytes: " + Number_of_bytes;
  }
}
