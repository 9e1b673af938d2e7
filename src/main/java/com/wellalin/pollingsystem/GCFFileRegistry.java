package com.wellalin.pollingsystem;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.wimshot.ConnectionDetails;

import geocounts.formats.io.RawTrafficDataFileTXTDecoder;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Registry utilities that look for missing geoCounts .GCF files
 * uses filename and GCF format timestamps.
 */
public class GCFFileRegistry {
	
	private final ConnectionDetails details;
	private final String OTHER_SYSTEM_ID;
	
	public GCFFileRegistry(ConnectionDetails details, String OTHER_SYSTEM_ID) {
		this.details = details;
		this.OTHER_SYSTEM_ID = OTHER_SYSTEM_ID;
	}
		
   /**
     * Returns an ArrayList of Days (Long values) that correspond to missing "dds" files. 
     * @param stationID station ID e.g. 3201
     * @param deviceID the first part of the station label for DETAILS: 3201.00
     * @return an ArrayList of Days (Long values) where a .DDS file is missing
     */
    public ArrayList<Long> getMissingFilesSince(String stationID, String deviceID, long oldestTallyToGet) throws Exception {
            // Collects the midnight timestamp of each day, from the day of oldestTallyToGet up to
            // but not including today, that has no file for deviceID. Example: oldest is three
            // days back and only yesterday has a file, so the result holds the days three and two
            // back.
            final ArrayList<Long> result = new ArrayList<Long>();
            final long currentTime = TimeUtils.resetMidnight(TimeUtils.newCalendar());
            
            final File files[] = this.getStationFiles(stationID);
            
            GregorianCalendar gc = TimeUtils.newCalendar(oldestTallyToGet);
            TimeUtils.resetMidnight(gc);
            final ArrayList<Long> startTimes = new ArrayList<Long>();
            for (File gcFile : files) {
                    // Every matching file is fully decoded; one decode failure aborts the whole
                    // scan.
                    final RawTrafficData rtd = RawTrafficDataFileTXTDecoder.loadFromFile(gcFile, false);
                    
                    String fileDeviceID = rtd.header.S.SL.getOtherSystemStationLabel(OTHER_SYSTEM_ID); 
                    // A file with no label for OTHER_SYSTEM_ID is counted as belonging to the
                    // requested device.
                    if (fileDeviceID==null) fileDeviceID=deviceID; //catch all
                    
                    if ( fileDeviceID.equals(deviceID) ) {  //check the device is the same
                            final long firstTally = rtd.header.S.SR.getStartTime();
                            startTimes.add(firstTally);
                    }
            }
            
            // The strict < keeps today out, since today's data can still be incomplete. Each day
            // is compared with every file's start time.
            while (gc.getTimeInMillis() < currentTime) {
                    boolean dayFound = false;
                    for (long fileStartTime : startTimes) {
                            if (TimeUtils.areSameDay(fileStartTime, gc.getTimeInMillis())) dayFound = true;
                    }
                    if (!dayFound) {
                            result.add(gc.getTimeInMillis());
                    }
                    // Adding by calendar date keeps gc at the start of each day across
                    // daylight-saving changes.
                    gc.add(Calendar.DATE, 1);
            }
            return result;
    }
    

	/**
	 * Get File (list) of stations internally
	 * @param stationID station ID e.g. 3201
	 * @return a list of Files i.e. the GCF/dds files
	 */
	public File[] getStationFiles(String stationID) {
	    // Creates the destination folder when missing so listFiles has a directory to read. Files
	    // are chosen by details.clientStationId.
	    if ( !details.getDestinationFolder().exists() ) details.getDestinationFolder().mkdirs();
        return details.getDestinationFolder().listFiles( new GCFileFilter(details.clientStationId) );
	}
    
    /**
     * file filter for pollingTool
     * Return *only* station files with same prefix
     * (does not account for station files with different times, nor checks other extensions)
     */
    private static class GCFileFilter implements FileFilter {
            private final String stationID;
            public GCFileFilter(String stationID) {
                    this.stationID = stationID;
            }
            @Override
            public boolean accept(File pathname) {
                    // Directories are always rejected. Station ids must match exactly, including
                    // case.
                    if (pathname.isFile()) {
						final RawTrafficDataFilename name = new RawTrafficDataFilename(pathname.getName());
						if (name!=null) return name.getStationID().equals(stationID);
                    }
                    return false; //do not return directories...
            }
    }
}
