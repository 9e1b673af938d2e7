/*
 * Decodes a device configuration payload into eight per-lane ByLane records, plus per-class axle
 * counts and class strings, and answers queries over them. doSetData reads the payload as a series
 * of blocks. Each block holds one field for every lane or every class in turn, so the order of the
 * loops must match the payload exactly. The lane and class arrays are created once and overwritten
 * in place by each parse. The has* methods, getMaxClassID and toString read those values
 * afterwards, so they only reflect payload data once doSetData has run.
 */
package com.bravetro.emu.msg;

import com.deus.wim.hitrac.ConvertDataType;
import com.deus.wim.hitrac.HiTracCompass;
import com.deus.wim.hitrac.MAGIC_CLASS;
import com.deus.wim.hitrac.StoreCodeType;

/**
 * Configuration data
 */
public class Configuration extends TDPPacketMessage_Receive{

    /**
     * one per channel ....
     */
    /*
      typedef struct
      {
      uint16_t   Sensor_spacing_Max_Axle_sep_allowed;  // Sensor spacing of the Sensors in mm /maximum separation allowed on the lane
      int16_t    Loop_length;                   // Length of Loops in cm
      uint16_t   Reverse_direction;             // Allows direction reversal
      int16_t    Road_configuration;            // Road Configuration: 0= None, 1=LPL, 2=PLP, 3=LL, LPPL
      uint16_t   Loop_sensitivity;               // Sensitivity value 0..100% (0x01)
      uint16_t    Presence_time;                 // Presence Time ms
      uint16_t    Loop_correction_factor;        // Used to correct calculated speeds if the computed inductances vary significantly 1..250
      uint16_t    Lane_direction;                // The 90 degrees angle in which the vehicle travels
      StoreCodeType Store_code;
    */
    public static class ByLane{
        /**
         * channelID is the lane's index in the owning array, 0 to 7 for Configuration's Lane8.
         */
        public final int channelID;
        public ByLane(int ch){
            this.channelID=ch;
        }

        /**
         * Store_code is filled by StoreCodeType.setAll during parsing, and its flags drive
         * hasAxleSpacings, hasWeight and hasChassisCode.
         */
        public final ConvertDataType Store_code=new ConvertDataType();
        public int Lane_direction; /*uint_16*/
        public int Sensor_spacing; /*(Max Axle Separation) uint16_t*/
        public int Loop_length; /*int_16*/
        public int Reverse_direction; /*uint_16*/
        public int Road_configuration; /*int_16*/
        public  int Loop_sensitivity; /*uint16_t   Sensitivity value 0..100% (0x01)*/
        public  int Presence_time; /*uint16_t  Presence Time ms*/
        public  int Loop_correction_factor; /*uint16_t   Used to correct calculated speeds if the computed inductances vary significantly*/

        /*convert the lane direction to an 8 point compass, falling back to the raw value*/
        public int to8PointCompass(){
            try{
                // Lane_direction is used directly as an index into the HiTracCompass values; a
                // value outside that range throws and is caught below, so the raw direction is
                // returned unchanged.
                return HiTracCompass.values()[Lane_direction].compass8;
            }
            catch (Exception ex){
                return Lane_direction;
            }
        }
        public boolean isConfigured(){
            // Zero maps to NONE, so only a positive Road_configuration counts as configured.
            return Road_configuration>0;
        }
        public RoadConfigurationType getRoadConfigurationType(){
            return RoadConfigurationType.fromCode(Road_configuration);
        }
        @Override
        public String toString(){
            StringBuilder result=new StringBuilder();
            // Produces text such as "LPL Dir: 2 Spacing: 3000 " followed by the store code's own
            // text.
            result.append(getRoadConfigurationType().toString());
            result.append(' ');
            result.append("Dir: ");
            result.append(Lane_direction);
            result.append(' ');
            result.append("Spacing: ");
            result.append(Sensor_spacing);
            result.append(' ');
            result.append(Store_code.toString());
            return result.toString();
        }
    }

    public static enum RoadConfigurationType{
        NONE,
        LPL,
        PLP,
        LL;
        /**
         * Uses the code as an ordinal: 0 is NONE, 1 is LPL, 2 is PLP and 3 is LL. Any other code,
         * including negatives, throws on the array access and falls back to NONE.
         */
        public static RoadConfigurationType fromCode(int code){
            try{
                return RoadConfigurationType.values()[code];
            }
            catch (Exception ex){
                return RoadConfigurationType.NONE;
            }
        }

    }

    public final ByLane[] Lane8;
    /**
     * Both class arrays hold one slot per class index from 0 through MAGIC_CLASS.LAST_ACTUAL.ID
     * inclusive.
     */
    public final int[] Class_number_of_axles= new int[MAGIC_CLASS.LAST_ACTUAL.ID+1];
    public final String[] Class_string= new String[MAGIC_CLASS.LAST_ACTUAL.ID+1]; /*8 bytes each*/

    public Configuration(){

        // Exactly eight lanes are created, so every per-lane block in the payload holds eight
        // values.
        Lane8=new ByLane[8];
        for(int l=0;l<Lane8.length;l++){
            Lane8[l]=new ByLane(l);
        }

    }

    public String getClassID(int Class_index){
        // An index past the end yields null; before doSetData runs, slots within range are also
        // null.
        if(Class_index<Class_string.length)
            return Class_string[Class_index];
        return null;

    }
    public int getClassIDAsInt(int Class_index, int defaultClassID){
        try{
            String cid=getClassID(Class_index);
            // A missing or non-numeric class string yields the default, e.g. "12" gives 12 but ""
            // or "A1" gives defaultClassID.
            if(cid==null)
                return defaultClassID;
            return Integer.parseInt(cid);
        }
        catch (NumberFormatException nfe){
            return defaultClassID;
        }
    }
    public int getMaxClassID(){
        // The inner scan does not depend on the lane, so the result is the largest numeric class
        // string whenever at least one lane is configured, and 0 otherwise. The -1 default and the
        // starting value of 0 keep non-numeric or negative strings from lowering it.
        int result=0;
        for(ByLane l:Lane8){
            if(l.isConfigured()){
                for(int Class_index=0;Class_index <= MAGIC_CLASS.LAST_ACTUAL.ID;Class_index++){
                    int classID=getClassIDAsInt(Class_index, -1);
                    if(classID>result)
                        result=classID;
                }
            }
        }
        return result;
    }

    @Override
    protected int doSetData(byte[] payload,int startingPos) throws Exception
    {
        // Every value is 2 bytes except the class strings. The layout is 8 store codes, 8
        // directions, one axle count per class, one 8-byte string per class, then seven 8-value
        // lane blocks. With C class slots that is 144 + 10*C bytes, which the returned position
        // adds to startingPos.
        int i;
        for (i=0;i<Lane8.length;i++) {
            StoreCodeType.setAll(Lane8[i].Store_code,TDPPacket.getInt2(payload, startingPos));
            startingPos+=2;
        }
        for (i=0;i<Lane8.length;i++){
            Lane8[i].Lane_direction=TDPPacket.getInt2(payload, startingPos);
            startingPos+=2;
        }
        for (i=0;i<Class_number_of_axles.length;i++) {
            Class_number_of_axles[i]=TDPPacket.getInt2(payload, startingPos);
            startingPos+=2;
        }
        for (i=0;i<=MAGIC_CLASS.LAST_ACTUAL.ID;i++) {
            // Trimming strips surrounding whitespace so getClassIDAsInt can parse a name such as "
            // 12 " as a number.
            Class_string[i]=TDPPacket.getString(payload,startingPos,8).trim();
            startingPos+=8;
        }

        for (i=0;i<Lane8.length;i++) {
            Lane8[i].Sensor_spacing=TDPPacket.getInt2(payload, startingPos);
            startingPos+=2;
        }
        for (i=0;i<Lane8.length;i++) {
            Lane8[i].Loop_length=TDPPacket.getInt2(payload, startingPos);
            startingPos+=2;
        }
        for (i=0;i<Lane8.length;i++) {
            Lane8[i].Reverse_direction=TDPPacket.getInt2(payload, startingPos);
            startingPos+=2;
        }
        for (i=0;i<Lane8.length;i++) {
            Lane8[i].Road_configuration=TDPPacket.getInt2(payload, startingPos);
            startingPos+=2;
        }
        for (i=0;i<Lane8.length;i++) {
            Lane8[i].Loop_sensitivity=TDPPacket.getInt2(payload, startingPos);
            startingPos+=2;
        }
        for (i=0;i<Lane8.length;i++) {
            Lane8[i].Presence_time=TDPPacket.getInt2(payload, startingPos);
            startingPos+=2;
        }
        for (i=0;i<Lane8.length;i++) {
            Lane8[i].Loop_correction_factor=TDPPacket.getInt2(payload, startingPos);
            startingPos+=2;
        }
        return startingPos;
    }


    /**
     * Returns true as soon as any one of the eight lanes has the flag set; hasWeight and
     * hasChassisCode follow the same any-lane rule.
     */
    public boolean hasAxleSpacings(){
        for(ByLane l:Lane8){
            if(l.Store_code.spaceResolution)
                return true;
        }
        return false;
    }

    public boolean hasWeight(){
        for(ByLane l:Lane8){
            if(l.Store_code.weights)
                return true;
        }
        return false;
    }
    public boolean hasChassisCode(){
        for(ByLane l:Lane8){
            if(l.Store_code.chassisCode)
                return true;
        }
        return false;
    }

    @Override
    public String toString(){
        // The result is "Configuration" followed by each lane's text, space separated, in lane
        // order 0 to 7.
        StringBuilder result=new StringBuilder("Configuration");
        for(int l=0;l<Lane8.length;l++){
            result.append(' ');
            result.append(Lane8[l].toString());

        }
        return result.toString();
    }

}
