/*
 * Packet types whose ordinal is the packet type value. TDPPacket indexes values() by that number
 * and loads the message class named after the constant.
 */
package com.bravetro.emu.msg;

/** Order and value should not be altered! */
public enum TDPPacketType {
  
  NOOP, // 0
  
  Vehicle, // 1
  
  Unknown2, // 2
  
  Fault, // 3
  Connect, // 4
  Storage, // 5
  Configuration, // 6
  Time, // 7
  Latest, // 8
  Log, // 9
  Firmware_Data, // 10
  Firmware_Page, // 11
  Bluetooth, // 12
  Firmware_Version, // 13
  Environmental, // 14
  Number_Plate, // 15
  Extended_Protocol_Support, // 16
  Extra_Configuration, // 17
  WIM_Configuration, // 18
  TNL_Configuration, // 19
  Real_Time_Vehicle, // 20
  Reboot_Request, // 21
  Modem_Configuration, // 22
  Subscribe_Real_Time_Event, // 23
 ;
 
  public byte[] toBytes() {
    // The ordinal is cast to a byte and followed by a zero byte, so Firmware_Version gives {13,
    // 0}.
    final byte instruction = (byte) ordinal();

    return new byte[] { instruction, 0 };
  }
}
