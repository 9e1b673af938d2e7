/*
 * Holds the four readings of an environmental sensor record (temperature, humidity, supply voltage
 * and noise), each an unsigned 16-bit value in the struct, kept in an int so values above 32767
 * stay positive.
 */
package com.bravetro.emu.msg;

/**
 * Per the struct below, TemperatureC is scaled by ten, so 215 means 21.5 °C, and Noise runs from 0
 * to 4095.
 */
public class Environmental extends TDPPacketMessage_Receive{

    //TODO: Convert this
    /*
   typedef struct          //  Length  Offset
      {
      UINT16 TemperatureC;                // 0   0  converted to greater
		                                     //      accuracy by multiplying by 10
      UINT16 Humidity;                    // 2   0x2	Humidity (rH)
      UINT16 Voltage;                     // 2   0x4	Unit supply voltage signed 10* mV (not supported on some older EMU2 units)
      UINT16 Noise;			 // 2   0x6  Noise Level (0-4095, where 4095 is max noise)
	
      }  ENV_SENSOR;
      */
    public int TemperatureC; /* uint16_t*/
    public int Humidity; /* uint16_t*/
    /**
     * Supply voltage in tens of millivolts per the struct; some older EMU2 units do not report it.
     */
    public int Voltage; /* uint16_t*/
    public int Noise; /* uint16_t*/

    @Override
    public int doSetData(byte[] payload, int startingPos)
            throws Exception
    {
        //the payload is not parsed yet
        return 20;
    }
}
