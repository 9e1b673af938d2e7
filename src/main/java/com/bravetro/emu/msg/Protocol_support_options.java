/*
 * Lists the protocol options, each tied to the TDPInstruction that carries it. Some instructions
 * have no option here, namely XR, XS, XV and every W instruction.
 */
package com.bravetro.emu.msg;

public enum Protocol_support_options {

  Transmit_Connect_structure(TDPInstruction.XA),
  Transmit_oldest_Vehicle_data(TDPInstruction.XB),
  Delete_last_transmitted_Vehicle_data(TDPInstruction.XD),

  // Configuration (editable)
  Transmit_Configuration_structure(TDPInstruction.XF),
  Receive_Configuration_structure(TDPInstruction.XG),
  
  // other...
  Update_HI_TRAC_time(TDPInstruction.XH),
  Transmit_last_stored_Vehicle_data(TDPInstruction.XI),
  Receive_Firmware_data(TDPInstruction.XJ),
  Receive_Firmware_page(TDPInstruction.XK),
  Transmit_log(TDPInstruction.XL),
  
  Transmit_oldest_Bluetooth_data(TDPInstruction.XM),
  Delete_last_transmitted_Bluetooth_data(TDPInstruction.XN),
  /**
   * Maps to the three-letter XXX instruction. Its response text says the unit sends nothing back.
   */
  Delete_all_Vehicle_data(TDPInstruction.XXX),
  
  Transmit_oldest_Environmental_data(TDPInstruction.XO),
  Delete_last_transmitted_Environmental_data(TDPInstruction.XQ),
  Transmit_Extended_Protocol(TDPInstruction.XP)

  ;
  
  /**
   * The instruction for this option. The constructor sets it once.
   */
  public final TDPInstruction instruction;
  
  private Protocol_support_options(final TDPInstruction tdpInstruction) {
    this.instruction = tdpInstruction;
  }
}
