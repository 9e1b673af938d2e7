/*
 * Holds one parsed download: its configuration header, faults, the raw extended bin data records
 * and the per-interval records decoded from them. Raw records are appended with addBinDataRecord,
 * and the no-argument convertToCanogaRecords joins their payloads into one byte list before
 * decoding. The reader can instead pass an already assembled byte list to the two-argument form.
 * Both forms read the header's bin interval, most recent bin start and bin bound counts, so the
 * header must be filled first. The converted-record accessors only work after a conversion,
 * because convertedRecords starts as null.
 */
package com.quamemex.canoga.polling;

import java.util.ArrayList;

public class CanogaBinDataFile
{
    private CanogaFaults faults = new CanogaFaults();
    private CanogaConfiguration config = new CanogaConfiguration();
    private ArrayList<ExtendedBinDataRecord> allRecords = new ArrayList<ExtendedBinDataRecord>();
    /**
     * Null until a conversion runs; each conversion replaces it with a new list, even when
     * decoding then fails.
     */
    private ArrayList<CanogaRecord> convertedRecords = null;
    public long timeOfDownload;
    
    
    public CanogaConfiguration getHeader()
    {
        return config;
    }
    
    public CanogaFaults getFaults()
    {
        return faults;
    }
    
    public void addBinDataRecord(ExtendedBinDataRecord value)
    {
        allRecords.add(value);
    }
    
    public ExtendedBinDataRecord getBinDataRecord(int index)
    {
        return allRecords.get(index);
    }
    
    /**
     * Takes the count from the first raw record only; with no records added, get(0) throws
     * IndexOutOfBoundsException.
     */
    public int getTotalCanogaRecords()
    {
        return allRecords.get(0).totalBinsAvailableToRead;
    }
    
    /**
     * Joins payloads in insertion order, so records must be added in stored order or the decoder's
     * byte offsets will not line up.
     */
    public ArrayList<Byte> toByteArray()
    {
        ArrayList<Byte> result = new ArrayList<Byte>();
        ExtendedBinDataRecord ebr;
        byte[] rawData;
        
        for (int i = 0; i < allRecords.size(); i++)
        {
            ebr = allRecords.get(i);
            rawData = ebr.getPayload();
            for (int j = 0; j < rawData.length; j++)
            {
                result.add(rawData[j]);
            }
        }
        return result;
    }
    
    public void convertToCanogaRecords()
    {
        ArrayList<Byte> allBins = toByteArray();
        int totalBinsAvailableToRead = getTotalCanogaRecords();
      
        convertToCanogaRecords(allBins, totalBinsAvailableToRead);
    }
    
    /**
     * One decoded time interval, holding one set of counts per channel pair.
     */
    public static class CanogaRecord
    {
        private long time;

        public long getTime()
        {
            return time;
        }
        
        /**
         * Index 0 is sized from the header's index-0 bin bounds and index 1 from index 1; the
         * reader fills those from qualifiers A and B.
         */
        public final CanogaChannelPairRecord[] pair = new CanogaChannelPairRecord[2];
        
        public CanogaRecord(long time, int numLengthBinsA, int numSpeedBinsA, int numLengthBinsB, int numSpeedBinsB)
        {
            this.time = time;
            pair[0] = new CanogaChannelPairRecord(numLengthBinsA, numSpeedBinsA);
            pair[1] = new CanogaChannelPairRecord(numLengthBinsB, numSpeedBinsB);    
        }

    }
    public static class CanogaChannelPairRecord
    {
        public int vehiclesInNewest;
        /** Averaged, Not bin counts */
        public double occupancy, meanVehicleSpeed;
        public int[] lengthBins;
        public int[] speedBins;
        
        public CanogaChannelPairRecord(int numLengthBins, int numSpeedBins)
        {
            lengthBins = new int[numLengthBins];
            speedBins = new int[numSpeedBins];
        }
        
        public int getCountFromSpeed()
        {
            int result = 0;
            for (int s : speedBins)
            {
                result += s;
            }  
            return result;
        }
        
        public int getCountFromLength()
        {
            int result = 0;
            for (int s : lengthBins)
            {
                result += s;
            }  
            return result;
        }
    }
    
    /**
     * Each channel pair takes 4 bytes of vehicle count, 2 of occupancy, 2 of mean speed, 4 per
     * speed bin, 4 per length bin and 4 unused. For example, with 4 speed bins and 3 length bins
     * this is 4+2+2+16+12+4 = 40 bytes, so each record takes 80.
     */
    public void convertToCanogaRecords(ArrayList<Byte> allBins, int totalBinsAvailableToRead)
    {
        convertedRecords = new ArrayList<CanogaRecord>();
        
        // Any Throwable during decoding ends the loop silently, and convertedRecords keeps only
        // the records finished before it.
        try
        {
            int pointer = 0;
            long exactTimeOfMostRecentBin = getHeader().exactStartTimeOfMostRecentBin();
            long offset;
            CanogaRecord record;
    
            for (int loop = 0; loop < totalBinsAvailableToRead; loop ++)
            {
                offset = (loop * config.r4_binConfiguration.binIntervalMSecs());
                // Every bin array is one longer than the count its bounds report, and index 0 is
                // filled from the field after the others.
                record = new CanogaRecord(exactTimeOfMostRecentBin - offset,
                                   config.lengthBinBounds[0].getNumberOfLengthBins() + 1,
                                   config.speedBinBounds[0].getNumberOfSpeedBins() + 1,
                                   config.lengthBinBounds[1].getNumberOfLengthBins() + 1,
                                   config.speedBinBounds[1].getNumberOfSpeedBins() + 1);
                for ( int CHANNEL_PAIR = 0; CHANNEL_PAIR < 2; CHANNEL_PAIR++ )
                {
                    record.pair[CHANNEL_PAIR].vehiclesInNewest = CanogaUtils.bytesToInt(allBins, pointer, 4);
                    pointer += 4;
                    // Scales the raw 0–255 value to a percentage: a raw 51 gives 51 / 255 * 100 =
                    // 20.0.
                    record.pair[CHANNEL_PAIR].occupancy = ((double) CanogaUtils.bytesToInt(allBins, pointer, 2) / 255.0 * 100.0);
                    pointer += 2;
                    record.pair[CHANNEL_PAIR].meanVehicleSpeed = CanogaUtils.bytesToInt(allBins, pointer, 2);
                    pointer += 2;
                    // Speed Bins from index one are read first
                    for ( int idx = 1; idx < record.pair[CHANNEL_PAIR].speedBins.length; idx++ )
                    {
                        record.pair[CHANNEL_PAIR].speedBins[idx] = CanogaUtils.bytesToInt(allBins, pointer, 4);
                        pointer += 4;
                    }
                    // Zeroth Speed Bin is stored last
                    record.pair[CHANNEL_PAIR].speedBins[0] = CanogaUtils.bytesToInt(allBins, pointer, 4);
                    pointer += 4;
                    // Length Bins from index one are read first
                    for ( int idx = 1; idx < record.pair[CHANNEL_PAIR].lengthBins.length; idx++ )
                    {
                        record.pair[CHANNEL_PAIR].lengthBins[idx] = CanogaUtils.bytesToInt(allBins, pointer, 4);
                        pointer += 4;
                    }
                    // Zeroth Length Bin is stored last
                    record.pair[CHANNEL_PAIR].lengthBins[0] = CanogaUtils.bytesToInt(allBins, pointer, 4);
                    pointer += 4;
                    // Unused 4-byte field
                    pointer += 4;
                }
                // A record is added only after both pairs are fully decoded, so a partial record
                // is never stored.
                convertedRecords.add(record);
            }
        }
        catch (Throwable e)
        {
        }
    }
    
    /**
     * Throws NullPointerException if no conversion has run yet.
     */
    public CanogaRecord getConvertedRecord(int index)
    {
        return convertedRecords.get(index);
    }
    
    public int numberOfConvertedRecords()
    {
        return convertedRecords.size();
    }
    
}
