package com.bravetro.emu.msg;

import com.wellalin.traffic.common.ByteUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Parses a header followed by 14-byte detection records. The record count comes from
 * Number_of_bytes, not from the payload length.
 */
public class Bluetooth extends TDPPacketMessage_Receive{

    /*
     typedef struct
        {
        uint32_t  Site_number;                      // The unique identifier for this equipment
        uint32_t  Equipment_number;                 // Allows the equipment number or serial number to be stored in the data packet for user reference
        uint16_t   Number_of_bytes;                    // The number of bytes in the context of this data packet
        TIME_DATA Start_time;                       // The time and date of the first detection (hh:mm:ss dd:m:yy)
        TIME_DATA End_time;                         // The time and date of the last detection  (hh:mm:ss dd:m:yy)
        } MAC_address_header;
    */
    public class MAC_address_header{
        public long Site_number; /*uint32_t*/
        public long Equipment_number; /*uint32_t*/
        public int Number_of_bytes; /*uint16_t*/
        public final TimeData Start_time=new TimeData(); /*TIME_DATA*/
        public final TimeData End_time=new TimeData(); /*TIME_DATA*/
    }

    /*
    typedef union
    {
        struct
            {
            uint8_t Spare:6;
            uint8_t Tag:1;
            uint8_t Detection_Antenna:1;
            } ;
        struct
            {
            uint8_t Exit_record:1;
            uint8_t Detection_Antenna:7;
            } ;
     */
    public class Detection_Information{
        public boolean Exit_record; /*1 bit*/
        public int Detection_Antenna;  /*7 bit*/
        public int Tag;
        /**
         * Receives the unsigned byte; Exit_record is bit 0.
         */
        public void set(int value){
            Exit_record=(value & 0x01)==1;
        }
    }
    /*
    typedef struct
    {
       uint8_t  Minutes;                           // Minutes since the Blue started
       uint8_t  Seconds;                           // Seconds - used for date, time and rate calculations
       char     Encrypted_MAC_address[6];          // The encrypted MAC address of the BlueTooth device
       char     Class_of_Device[3];                // The class of the BlueTooth device
       Detection_Information  Detection_information;
        uint8_t Signal_Strength;                // Signal strength information
        uint8_t    Spare;                             // Spare byte - for padding purposes

     } MAC_address;
    */

    public class MAC_address{
        public int Minutes; /*uint_8*/
        public int Seconds; /*uint_8*/
        public String Encrypted_MAC_address; /* 6 bytes*/
        public String Class_of_Device; /* 3 bytes*/

        /**
         * All records of one message share that message's header, which supplies the date and hour
         * in toCalendar.
         */
        private final MAC_address_header header;
        private MAC_address(MAC_address_header header){
            this.header=header;
        }
        public void toCalendar(GregorianCalendar result){
            //remember not all lanes may already have detections, so we can only copy time
            header.Start_time.toCalendar(result);
            if(Minutes >= 60)
                result.set(GregorianCalendar.MINUTE, Minutes - 196);
            // Seconds always come from the record. With a lenient calendar, which is the default,
            // out-of-range values roll into the next field instead of failing.
            result.set(GregorianCalendar.SECOND, Seconds);
        }
        public final Detection_Information Detection_information= new Detection_Information();
        public int Signal_Strength;/*uint_8*/
        public int Spare; /* Spare byte - for padding purposes*/

    }


    public final MAC_address_header header=new MAC_address_header();
    /**
     * doSetData appends to this list and never clears it, so parsing twice into one instance keeps
     * the earlier records.
     */
    public final List<MAC_address> MAC=new ArrayList<MAC_address>(); /*an array of MAC_address*/

    /**
     * The header is 22 bytes: 4 site, 4 equipment, 2 byte count, then two 6-byte times. Returns
     * the position after the last record.
     */
    @Override
    protected int doSetData(byte[] payload,int startingPos) throws Exception
    {
        //set the header
        header.Site_number=TDPPacket.getLong4(payload, startingPos);
        startingPos+=4;
        header.Equipment_number=TDPPacket.getLong4(payload, startingPos);
        startingPos+=4;
        header.Number_of_bytes=TDPPacket.getInt2(payload, startingPos);
        startingPos+=2;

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
        int macBytes=0;
        // Reads whole records while the count is not yet reached. A count that is not a multiple
        // of 14 therefore reads a full extra record: 20 gives two records, 28 bytes. Zero gives
        // none. A short payload throws from the array access.
        while(macBytes < header.Number_of_bytes)
        {
            final MAC_address mac=new MAC_address(header);
            // Java bytes are signed, while these fields are uint8_t.
            mac.Minutes=ByteUtils.signedToUnsigned(payload[startingPos++]);
            mac.Seconds=ByteUtils.signedToUnsigned(payload[startingPos++]);
            mac.Encrypted_MAC_address=TDPPacket.getString(payload, startingPos, 6);
            startingPos+=6;
            mac.Class_of_Device=TDPPacket.getString(payload, startingPos, 3);
            startingPos+=3;
            mac.Detection_information.set(ByteUtils.signedToUnsigned(payload[startingPos++]));
            mac.Signal_Strength=ByteUtils.signedToUnsigned(payload[startingPos++]);
            mac.Spare=ByteUtils.signedToUnsigned(payload[startingPos++]); //used for padding purposes only

                MAC.add(mac);
            // 1 minute + 1 second + 6 address + 3 class + 1 detection + 1 signal + 1 spare = 14
            // bytes.
            macBytes+=14;
        }
        return startingPos;
    }


}
