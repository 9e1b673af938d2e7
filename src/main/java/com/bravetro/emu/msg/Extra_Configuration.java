/*
 * Decodes an extended configuration payload. A fixed header holds the byte count, location
 * strings, description, host, port and low battery level. An optional tail follows with a site
 * identifier, two timestamps, eight 4-byte store codes and per-field lane arrays. The tail is
 * parsed inside a try block, so a payload that ends early still yields the header. getStationID
 * combines the parsed site identifier with a Connect message to name the station.
 */
package com.bravetro.emu.msg;

import com.deus.wim.hitrac.StoreCodeType;

public class Extra_Configuration extends TDPPacketMessage_Receive{

    public int Number_of_Bytes; /*uint16_t*/
    public String Latitude; /*char 16*/
    public String Longitude; /*char 16*/
    public String Description; /*char 80*/
    public String Host; /*char 64*/
    public int Port; /*uint16_t*/
    public int Low_Battery_Level; /*uint16_t*/
    public String Site_Identifier; /*char 16*/
    public final TimeData Class_Configuration_date_time= new TimeData(); /*TIME_DATA*/
    public final TimeData Extended_Store_Code_Configuration_date_time=new TimeData(); /*TIME_DATA*/
    /**
     * Lane16 holds eight ByLane entries; doSetData fills only their Store_code, so the other lane
     * fields stay at their defaults.
     */
    public final Configuration.ByLane[] Lane16;
    public final int[] Lane_Direction=new int[8];
    public final int[] Sensor_Spacing_MM=new int[8];
    public final int[] Loop_Length_CM=new int[8];
    public final int[] ReverseDirection=new int[8];
    public final int[] Road_Configuration=new int[8];
    public final int[] Loop_Correction_Factor=new int[8];
    /**
     * Loop_Snsitivity and Presence_Time take 32 values each, unlike the 8 values of the other lane
     * arrays, so each consumes 64 bytes instead of 16.
     */
    public final int[] Loop_Snsitivity=new int[32];
    public final int[] Presence_Time=new int[32];

    public Extra_Configuration(){
        Lane16=new Configuration.ByLane[8];
        for(int idx=0;idx<Lane16.length;idx++){
            Lane16[idx]=new Configuration.ByLane(idx);
        }
    }
    public String getStationID(Connect connect){
        // A non-empty Site_Identifier wins; otherwise the Connect site number is used as decimal
        // text, e.g. "" with Site_number 1234 gives "1234". The method returns null when both are
        // missing.
        if(Site_Identifier!=null && Site_Identifier.length() >0)
            return Site_Identifier;
        if(connect!=null)
            return Long.toString(connect.Site_number);
        return null;
    }
    @Override
    public int doSetData(byte[]  payload, int startingPos)
            throws Exception {
        // The fixed header spans 2+16+16+80+64+2+2 = 182 bytes and is read outside the try block,
        // so a failure here reaches the caller.
        Number_of_Bytes = TDPPacket.getInt2(payload, startingPos);
        startingPos+=2;
        Latitude = TDPPacket.getString(payload, startingPos, 16);
        startingPos+=16;
        Longitude = TDPPacket.getString(payload, startingPos, 16);
        startingPos+=16;
        Description = TDPPacket.getString(payload, startingPos, 80);
        startingPos+=80;
        Host = TDPPacket.getString(payload, startingPos, 64);
        startingPos+=64;
        Port = TDPPacket.getInt2(payload, startingPos);
        startingPos+=2;
        Low_Battery_Level = TDPPacket.getInt2(payload, startingPos);
        startingPos += 2;
        //the remaining fields are read on a best-effort basis, failures are ignored
        try{
            // The tail adds 16 + 12 + 32 + 6*16 + 2*64 = 284 bytes, 466 in all. Any exception in
            // it is swallowed, and fields not yet reached keep their earlier values, such as null
            // or zeros on a fresh object.
            Site_Identifier=TDPPacket.getString(payload, startingPos, 16).trim();
            startingPos+=16;
            Class_Configuration_date_time.set(0, payload[startingPos++]);
            Class_Configuration_date_time.set(1, payload[startingPos++]);
            Class_Configuration_date_time.set(2, payload[startingPos++]);
            Class_Configuration_date_time.set(3, payload[startingPos++]);
            Class_Configuration_date_time.set(4, payload[startingPos++]);
            Class_Configuration_date_time.set(5, payload[startingPos++]);

            Extended_Store_Code_Configuration_date_time.set(0, payload[startingPos++]);
            Extended_Store_Code_Configuration_date_time.set(1, payload[startingPos++]);
            Extended_Store_Code_Configuration_date_time.set(2, payload[startingPos++]);
            Extended_Store_Code_Configuration_date_time.set(3, payload[startingPos++]);
            Extended_Store_Code_Configuration_date_time.set(4, payload[startingPos++]);
            Extended_Store_Code_Configuration_date_time.set(5, payload[startingPos++]);
            int idx=0;
            for(idx=0;idx<Lane16.length;idx++){
                // Each store code here is 4 bytes narrowed to int, whereas Configuration reads
                // 2-byte store codes.
                StoreCodeType.setAll(Lane16[idx].Store_code, (int)TDPPacket.getLong4(payload, startingPos));
                startingPos+=4;
            }
            // loadLanes does not move startingPos itself; the caller adds the byte count it
            // returns, so these calls must stay in payload order.
            startingPos+=this.loadLanes(startingPos,Lane_Direction,payload);
            startingPos+=this.loadLanes(startingPos,Sensor_Spacing_MM,payload);
            startingPos+=this.loadLanes(startingPos,Loop_Length_CM,payload);
            startingPos+=this.loadLanes(startingPos,ReverseDirection,payload);
            startingPos+=this.loadLanes(startingPos,Road_Configuration,payload);
            startingPos+=this.loadLanes(startingPos,Loop_Correction_Factor,payload);
            startingPos+=this.loadLanes(startingPos,Loop_Snsitivity,payload);
            startingPos+=this.loadLanes(startingPos,Presence_Time,payload);

        }catch(Exception ex){

        }
        return startingPos;
    }


    /**
     * Reads one 2-byte value per array slot starting at startPos and returns the bytes consumed,
     * twice the array length.
     */
    private int loadLanes(int startPos,int[] arrayToLoad,byte[] payload){
        int result=0;
        for(int idx=0;idx<arrayToLoad.length;idx++){
            arrayToLoad[idx]= TDPPacket.getInt2(payload, startPos+result);
            result+=2;
        }
        return result;
    }

}
