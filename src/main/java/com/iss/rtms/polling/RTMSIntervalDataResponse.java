/*
 * Groups four brackets of the same shape, one each for long-class, volume, occupancy and speed
 * data, as plain public fields with no parsing or checksum logic.
 */
package com.iss.rtms.polling;

public class RTMSIntervalDataResponse
{
    /**
     * This is the long class data bracket
     */
    final public DataBracket LongClassData = new DataBracket();
    /**
     * This is the volume data bracket
     */
    final public DataBracket VolumeData = new DataBracket();
    /**
     * This is the occupancy data bracket
     */
    final public DataBracket OccupancyData = new DataBracket();
    /**
     * This is the speed data bracket
     */
    final public DataBracket SpeedData = new DataBracket();

    /**
     * This is an inner, non-static class, so each bracket belongs to its enclosing response.
     * Header is fixed at 0xFF, while the other fields start at zero and are set freely.
     */
    public class DataBracket
    {
        public final int Header = 0xFF;
        public int MessageQualifier;
        public int MessageLength;
        public long Value;
        public int Other;
        public int Checksum;
    }
}
