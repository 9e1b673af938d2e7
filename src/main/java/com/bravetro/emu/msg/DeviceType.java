/*
 * Maps the numeric device type codes read from a Connect packet to named constants, each paired
 * with a firmware name string. The listed codes run from 0x10 to 0x32, and Connect.getDeviceType
 * only looks a code up when it exceeds 0xF. fromIDValue does a linear search over the constants
 * and returns UNKNOWN for any code without a match.
 */
package com.bravetro.emu.msg;

public  enum DeviceType {
    HI_TRAC_100(0x10,null),
    HI_TRAC_110(0x11,null),
    EMU2_PRIMARY(0x12,"EMU2PRIM"),
    HI_TRAC_CMU_V1(0x13,"CMU"),
    HI_TRAC_UTC_P_V1(0x14,"UTC-Piezo"),
    HI_TRAC_UTC_L(0x15,"UTC-Loop"),
    EMU2_DETECTION(0x16,"EMU2DETECT"),
    HI_TRAC_BLUE(0x17,"BLUE"),
    HI_TRAC_CMU_V2(0x18,"CMU_V2"),
    ANPR_Unit(0x19,null),
    HI_TRAC_AQM(0x1A,"AQM"),
    HI_TRAC_WIM(0x1B,"WIM"),
    HI_TRAC_UTC_P_V2(0x1C,"UTC-P_V2"),
    HI_TRAC_UTC_L_V2(0x1D,"UTC-L_V2"),
    HI_TRAC_CMU_V3(0x1E,"CMU_V3"),
    HI_TRAC_ILoop(0x1F,"UTC-ILOOP"),
    UNKNOWN_20(0x20,"UNKNOWN_DEVICE_20"),
    HI_TRAC_TMU_S4_PRIMARY(0x21,"TMUPRIM"),
    HI_TRAC_TMU_S4_PROFILER(0x22,"TMUPROF"),
    HI_TRAC_EMU3_PRIMARY(0x23,"EMU3PRIMARY"),
    HI_TRAC_EMU3_PROFILER(0x24,"EMU3PROFILER"),
    HI_TRAC_EMU2_V2_PRIMARY(0x25,"EMU2PRIM_V2"),
    HI_TRAC_EMU2_V2_PROFILER(0x26,"EMU2DETECT_V2"),
    HI_TRAC_BLUE2_MASTER(0x27,"BLUE2MASTER"),
    HI_TRAC_BLUE2_SLAVE(0x28,"BLUE2SLAVE"),

    HI_TRAC_TMU4_S4_PRIMARY(0x29,"TMU4_PRIM_S4"),
    HI_TRAC_TMU4_S4_PROFILER(0x2A,"TMU4_PROF_S4"),
    HI_TRAC_AQM2_MASTER(0x2B,"AQM2MASTER"),
    HI_TRAC_AQM2_SLAVE(0x2C,"AQM2SLAVE"),


    HI_TRAC_EMU3B_PRIMARY(0x2D,"EMU3BPRIMARY"),
    HI_TRAC_EMU3B_PROFILER(0x2E,"EMU3BPROFILER"),
    HI_TRAC_XMU4_PRIMARY(0x2F,"XMU4PRIMARY"),
    HI_TRAC_XMU4_PROFILER(0x30,"XMU4PROFILER"),
    HI_TRAC_XMU4_PROFILER1(0x31,"XMU4PROFILER1"),
    HI_TRAC_XMU4_PROFILER2(0x32,"XMU4PROFILER2"),
    /**
     * UNKNOWN also serves as the fallback result of fromIDValue, so an unmatched code and its own
     * code 0xFFFF both give UNKNOWN.
     */
    UNKNOWN(0xFFFF,"UNKNOWN");


    private final int IdValue;
    private final String Firmware_filename;

    DeviceType(int IdValue,String Firmware_filename){
        this.IdValue=IdValue;
        this.Firmware_filename=Firmware_filename;
    }
    /**
     * Returns null for HI_TRAC_100, HI_TRAC_110 and ANPR_Unit, whose firmware names are null.
     */
    public String getDeviceName(){
        return Firmware_filename;
    }

    public static DeviceType fromIDValue(int value){
        for(DeviceType type:values()){
            if(type.IdValue == value)
                return type;
        }
        return DeviceType.UNKNOWN;
    }

}
