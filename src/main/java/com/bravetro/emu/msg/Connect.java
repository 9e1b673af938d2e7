package com.bravetro.emu.msg;

import java.util.HashSet;
import java.util.Set;

/**
 * Handles Connect packet
 */
public class Connect extends TDPPacketMessage_Receive{

    /**
     * Device type, or null when the field holds a protocol version.
     */
    public DeviceType getDeviceType(){
        // Device type ids start at 0x10, so 0 to 0xF is read as a protocol version. An id above
        // 0xF that matches no constant gives UNKNOWN, not null.
        if(Device_type_protocol_version > 0xF){
            return DeviceType.fromIDValue(Device_type_protocol_version);
        }
        return null;
    }

    /**
     * getProtocol Version (only valid if {@link #getDeviceType()} is null)
     */
    public int getProtocolVersion(){
        if(Device_type_protocol_version<= 0xF){
            return Device_type_protocol_version;
        }
        // Reached when the field holds a device type.
        return -1;
    }
    /*
       typedef struct
       {
       uint16_t  Device_type_protocol_version;
       uint16_t  Firmware_version;
       uint16_t   Protocol_support;
       uint16_t  Battery_level;
       uint32_t  Diagnostic_code;
       uint32_t Site_number;
       uint32_t  Equipment_number;
       uint32_t  Bytes_in_buffer;
       uint16_t  Alarm_Type;
       uint16_t  Thermistor_Alarm;
       uint16_t  WIM_drift_Alarm;
       uint8_t    Spare[10];
       TIME_DATA_t Current_time;
       TIME_DATA_t Configuration_date;
       }  Connect;
        */

    public class Protocol_support_data{
        /*
        Protocol support flags are used to indicate which protocol related features are supported.
        Each bit, from bit 0 upwards, enables the option at the same position in Protocol_support_options.
         */
        public final Set<Protocol_support_options> options=new HashSet<Protocol_support_options>();
        public boolean supports(Protocol_support_options o){
            return options.contains(o);
        }
        /**
         * Bit n selects the nth Protocol_support_options constant in declaration order, and bits
         * past the last constant are ignored. Example: 0x05 adds the first and third. The set is
         * never cleared, so repeated calls accumulate.
         */
        public void set(int value){
            int mask=0x01;
            for(Protocol_support_options o:Protocol_support_options.values()){
                if((value & mask)!=0){
                    options.add(o);
                }
                mask<<=1;
            }
        }
    }

    public int Device_type_protocol_version; /*uint16_t*/
    public final Firmware_version_data Firmware_version=new Firmware_version_data(); /*uint16_t*/
    public final Protocol_support_data Protocol_support =new Protocol_support_data(); /*uint16_t*/
    public int Battery_level; /*uint16_t*/

    public int getMilliVolts(){
        // The raw level is offset by 800 mV: 3400 gives 4200 mV, or 4.2 V.
        return Battery_level + 800;
    }
    public double getVolts(){
        return getMilliVolts() / 1000.00;
    }
    public final ConnectDiagnosticCode Diagnostic_code=new ConnectDiagnosticCode();
    public long Site_number; /*uint32_t*/
    public long Equipment_number; /*uint32_t*/
    public long Bytes_in_buffer; /*uint32_t*/
    public int Alarm_Type; /*uint16_t*/
    public int Thermistor_Alarm; /*uint16_t*/
    public int WIM_drift_Alarm; /*uint16_t*/
    public byte[] Spare=new byte[10];
    public final TimeData Current_time=new TimeData();        //TIME_DATA_t
    public final TimeData Configuration_date=new TimeData();  //TIME_DATA_t

    /**
     * Fixed 52-byte layout: four 16-bit fields, four 32-bit fields, three alarm words, 10 spare
     * bytes, then two 6-byte times.
     */
    @Override
    public int doSetData(byte[] payload, int startingPos)
            throws Exception
    {
        Device_type_protocol_version=TDPPacket.getInt2(payload, startingPos);
        startingPos+=2;
        Firmware_version.set(TDPPacket.getInt2(payload, startingPos));
        startingPos+=2;
        Protocol_support.set(TDPPacket.getInt2(payload, startingPos));
        startingPos+=2;
        Battery_level=TDPPacket.getInt2(payload, startingPos);
        startingPos+=2;
        Diagnostic_code.setFromCode(TDPPacket.getLong4(payload, startingPos));
        startingPos+=4;

        Site_number= TDPPacket.getLong4(payload, startingPos);
        startingPos+=4;

        Equipment_number=TDPPacket.getLong4(payload, startingPos);
        startingPos+=4;

        Bytes_in_buffer=TDPPacket.getLong4(payload, startingPos);
        startingPos+=4;

        Alarm_Type=TDPPacket.getInt2(payload, startingPos);
        startingPos+=2;

        Thermistor_Alarm=TDPPacket.getInt2(payload, startingPos);
        startingPos+=2;

        WIM_drift_Alarm=TDPPacket.getInt2(payload, startingPos);
        startingPos+=2;

        // Spare keeps its zero-filled contents, since these bytes are not copied.
        startingPos+=10; //skip the spare bytes

        Current_time.set(0, payload[startingPos++]);
        Current_time.set(1, payload[startingPos++]);
        Current_time.set(2, payload[startingPos++]);
        Current_time.set(3, payload[startingPos++]);
        Current_time.set(4, payload[startingPos++]);
        Current_time.set(5, payload[startingPos++]);

        Configuration_date.set(0, payload[startingPos++]);
        Configuration_date.set(1, payload[startingPos++]);
        Configuration_date.set(2, payload[startingPos++]);
        Configuration_date.set(3, payload[startingPos++]);
        Configuration_date.set(4, payload[startingPos++]);
        Configuration_date.set(5, payload[startingPos++]);
        return startingPos;
    }


    @Override
    public String toString(){
        return "Connect to " + Site_number +" "+ Current_time.toString() + " (bytes = "+ Bytes_in_buffer+")";
    }

}
