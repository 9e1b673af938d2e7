/*
 * Catalogues the TDP instructions. Each constant carries a description, a numeric ID and the
 * expected response, plus the data that follows it when four arguments are given. Only the
 * constant's name is used at runtime: toBytes sends it, and the constructors store none of their
 * arguments. Constants are not declared in ID order; XQ (22609) comes before XP (22608). So an
 * ordinal must never be read as an ID, and no code may rely on declaration order to match IDs.
 */
package com.bravetro.emu.msg;

public enum TDPInstruction {
  
  XA("Transmit Connect structure", 22593, "Connect structure"),
  XB("Transmit oldest vehicle data", 22594, "If data, vehicle data packet; else, 'Z' (0x5A)"),
  
  // 22595 - not used. 
  
  XD("Delete last transmitted vehicle data", 22596, "'Y' (0x59)"),

  XF("Transmit Configuration structure", 22598, "Configuration structure"),
  XG("Receive Configuration structure", 22599, "Configuration structure","If time set, 'C' (0x43) else, 'c'(0x63)"),
  XH("Update HI-TRAC time", 22600, "Date time structure", "If time set, 'T' (0x54) else, 't'(0x74)"),
  XI("Transmit last stored vehicle data", 22601, "If data, vehicle packet; else, 'Z' (0x5A)"),
  XJ("Receive Firmware data", 22602, "Firmware data structure", "If success, 'U' (0x55) else, 'u' (0x75)"),
  XK("Receive Firmware page", 22603, "Firmware page", "If success, 'V' (0x56) else, 'v' (0x76)"),
  
  XL("Transmit log", 22604, "Log file"),
  XM("Transmit oldest Bluetooth data", 22605, "If data, Bluetooth data packet; else, 'Z' (0x5A)"),
  XN("Delete last transmitted Bluetooth data", 22606, "'Y' (0x59)"),
  XO("Transmit oldest Environmental data", 22607, "If data, Environmental data packet; else, 'Z' (0x5A)" ),
  XQ("Delete last transmitted environmental data", 22609, "'Y' (0x59)"),
  XP("Transmit extended protocol support", 22608, "Protocol support structure"),
  XR("Transmit oldest Number Plate data", 22610, "If data, Number Plate data packet; else, 'Z' (0x5A)" ),
  XS("Delete last transmitted Number Plate data", 22611, "'Y' (0x59)"),
  XV("Firmware versions", 22614, "Firmware versions packet" ),
  
  XXX("Delete all vehicle data", 5789784, "No response"),

  WA("Transmit Extra Configuration structure", 22337, "Extra Configuration structure"),
  WB("Receive Extra Configuration structure", 22338, "Extra Configuration Structure", "If configuration received and updated successfully, 'C' (0x43) else, 'c'(0x63)"),
  WC("Transmit WIM Configuration structure", 22339, "WIM Configuration structure"),
  WD("Receive WIM Configuration structure", 22340, "WIM Configuration structure", "If configuration received and updated successfully, 'C' (0x43) else, 'c'(0x63)"),
  WE("Transmit TNL Configuration structure", 22341, "Unsigned integer value of TNL index", "TNL Configuration structure for the given index."),
  WF("Receive TNL Configuration structure", 22342, "TNL Configuration structure", "If configuration received and updated successfully, 'C' (0x43) else, 'c'(0x63)"),
  WG("Transmit Real Time vehicle buffer", 22343, "If data in Real Time Buffer, vehicle data packet ('end time' in 'vehicle record header' is not updated); else, 'Z' (0x5A)"), 
  WH("Heart Beat Instruction", 22344, "Unit responds with 'H'."), 
  WI("Reboot Unit", 22345, "If reset key and checksum are correct, unit responds with 'Y' before performing brownout reset; else 'y'."), 
  WJ("Transmit modem configuration", 22346, "Modem configuration structure."), 
  WK("Receive modem configuration", 22347, "If configuration received and updated successfully, 'C' (0x43) else, 'c'(0x63)"), 
  WL("Subscribe Real Time Events", 22348, "Once subscribed, the unit sends")
  ;
  
  /**
   * Used for instructions that send nothing after themselves. The description, ID and response are
   * accepted but not kept, so no field or getter can return them.
   */
  TDPInstruction(final String desc, final int ID, final String response) {
  }
  
  /**
   * Used for instructions followed by a payload, such as XG, which is followed by a Configuration
   * structure. The followedBy text describes that payload. As in the three-argument form, nothing
   * is stored.
   */
  TDPInstruction(final String desc, final int ID, final String followedBy, final String response) {
  }

  /**
   * Returns the bytes of the constant's name in the platform default charset, so XA yields the two
   * letters "XA" and XXX yields three bytes. Renaming a constant changes the bytes returned.
   */
  public byte[] toBytes() {
    return name().getBytes();
  }
}
