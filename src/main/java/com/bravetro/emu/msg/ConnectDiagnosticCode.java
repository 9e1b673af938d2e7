package com.bravetro.emu.msg;

/*
    typedef union
        {
        struct
            {
            uint32_t  Mains_Fail:1;                   // TRUE when the mains fail at any time since the last connection (or main supply not fitted)
            uint32_t  Low_Battery:1;                  // The battery level is below 10% of the mAh rating from power up
            uint32_t  Communications_Failure:1;       // The unit has halted operation due to communications failure
            uint32_t  Memory_Corruption:1;            // The unit has shutdown due to corrupt configuration data in Flash memory
            uint32_t  Brownout_Reset:1;               // The unit has performed a brownout reset since the last connection
            uint32_t  XFailure:1;                     // When the X-error flag is set on the EMU2 somewhere
            uint32_t  Front_door_open:1;              // Surge protected version only, TRUE when the front door has been opened - referenced always after brownout
            uint32_t  Back_door_open:1;               // As front door, but for the back door
            uint32_t                 :8;                       // Detector loss of life alarms are as follows, the bit is set when the relevant loop fails to register any detection
            uint32_t  sensorFailure:16;               // Bit 0 = detector 1 failure
            uint32_t  loopFailure:8;                  // Bit 0 = loop 1 failure
            };
            uint32_t Code;
        } Diagnostic_code;
*/
public class ConnectDiagnosticCode{
                /*flag indicating an error*/
        public boolean Mains_Fail;
        public boolean Low_Battery;
        public boolean Communications_Failure;
        public boolean Memory_Corruption;
        public boolean Brownout_Reset;
        public boolean XFailure;
        public boolean Front_door_open;
        public boolean Back_door_open;
        public final boolean[] sensorFailure= new boolean[16];
        public final boolean[] loopFailure= new boolean[8];


    /**
     * Front_door_open and Back_door_open do not count as errors.
     */
    public boolean hasError(){
        if(Mains_Fail)
            return true;
        if(Low_Battery)
            return true;
        if(Communications_Failure)
            return true;
        if(Memory_Corruption)
            return true;
        if(Brownout_Reset)
            return true;
        if(XFailure)
            return true;
        for(int i=0;i<sensorFailure.length;i++){
            if(sensorFailure[i])
                return true;
        }
        for(int i=0;i<loopFailure.length;i++){
            if(loopFailure[i])
                return true;
        }
        return false;

    }

    /**
     * Bits 0 to 7 are the single flags, 8 to 23 sensorFailure and 24 to 31 loopFailure; higher
     * bits are ignored. Every field is overwritten, so an instance can be reused.
     */
    public void setFromCode(long code){
        Mains_Fail=(code >> 0 & 0x01)!=0;
        Low_Battery=(code >> 1 & 0x01)!=0;
        Communications_Failure=(code >> 2 & 0x01)!=0;
        Memory_Corruption=(code >> 3 & 0x01)!=0;
        Brownout_Reset=(code >> 4 & 0x01)!=0;
        XFailure=(code >> 5 & 0x01)!=0;
        Front_door_open=(code >> 6 & 0x01)!=0;
        Back_door_open=(code >> 7 & 0x01)!=0;
        for(int i=0; i<16; i++){
            // Example: code 0x300 sets sensorFailure[0] and [1]. Long masks keep the bit 31 mask
            // from becoming a negative int.
            sensorFailure[i]=(code & (0x100L << i))!=0;
        }
        for(int i=0; i<8; i++){
            loopFailure[i]=(code & (0x1000000L << i))!=0;
        }

    }

    /**
     * Gives 32 characters, X for set and . for clear, in bit order. With only Low_Battery set the
     * result is .X followed by 30 dots.
     */
    @Override
    public String toString(){
            StringBuilder result=new StringBuilder();
            add(result, Mains_Fail);
            add(result, Low_Battery);
            add(result, Communications_Failure);
            add(result, Memory_Corruption);
            add(result, Brownout_Reset);
            add(result, XFailure);
            add(result, Front_door_open);
            add(result,Back_door_open);
            for(int i=0;i<16;i++){
                add(result,sensorFailure[i]);
            }
            for(int i=0;i<8;i++){
                add(result,loopFailure[i]);
            }
            return result.toString();
    }
    private void add(StringBuilder result,boolean value){
        result.append(value ? 'X' : '.');
    }
}
