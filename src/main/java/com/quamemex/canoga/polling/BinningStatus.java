package com.quamemex.canoga.polling;

/**
 * Status values read from the unit, plus the local time at which they were read. Tick counts are
 * in 50 ms units.
 */
public class BinningStatus
{
    //*********************************************************************************
    // STATIC AND CONSTANT DECLARATIONS
    //*********************************************************************************
    public static final long CANOGA_CLOCK_TICK = 50;
          
    //*********************************************************************************
    // HELPER CLASS VARIABLES
    //*********************************************************************************
    private long timeThisReadingWasTaken; // in milliseconds since epoch

    //*********************************************************************************
    // CLASS INTERNAL VARIABLES
    //*********************************************************************************
    public boolean binnedDataEEPROMNoFault;
    public int bytesPerBin;
    public int maxBins;
    
    public int occupiedBin; 
    /** Ticks since the most recent data stored (50 ms ticks). */ 
    public long ticksToMostRecentlyStoredBin_50MSec;
    /** Ticks since unit was last reset (50 ms ticks). */
    public long ticksSinceReset_50MSec;
    public int eepromAddressForStorageOfNextBin;
    /**
     * The reader replaces this array with one as long as the file's list, so the length is not
     * always 4.
     */
    public int[] mostRecentBinnedOccupancy = new int[4];

    /**
     * Needs setTimeReadingWasTaken first. Example: read at 1,000,000 ms with 400 ticks since reset
     * gives 1,000,000 - 400 * 50 = 980,000.
     */
    public long exactTimeOfLastReset()
    {
        // Each tick is 50 ms.
        return (timeThisReadingWasTaken - (ticksSinceReset_50MSec * CANOGA_CLOCK_TICK)) ;
    }
    
    public void setTimeReadingWasTaken(long lastModified_milliSecondsSinceEpoch)
    {
        timeThisReadingWasTaken = lastModified_milliSecondsSinceEpoch;
    }
    
    public long getTimeReadingWasTaken()
    {
        return timeThisReadingWasTaken;
    }
    
    
}
