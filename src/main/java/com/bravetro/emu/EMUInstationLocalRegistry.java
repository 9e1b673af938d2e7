/*
 * A local registry for the polling system that keeps no download history: the last download time
 * is reported as 0 and stored files are not recorded. Missing days are found by scanning the
 * station's destination folder for this station's files, reading each file's start date from its
 * name, and listing every day from the given date up to today that has no file with a matching
 * start date.
 */
package com.bravetro.emu;

import com.wellalin.pollingsystem.LocalRegistry;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.wimshot.ConnectionDetails;

import geocounts.traffic.formats.RawTrafficDataFilename;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The EMUInstation does not have a local registry - operates only in 
 * it own session
 * 
 */
public class EMUInstationLocalRegistry extends LocalRegistry {

    public EMUInstationLocalRegistry(ConnectionDetails details) {
        super(details);
    }

    @Override
    public long getLastDownloadTime() {
        // Zero reports that no earlier download is known.
        return 0;
    }

    @Override
    public long[] getDaysMissingSince(long date) throws Exception {
        File dsDir = details.getDestinationFolder();
        // Made on the first poll, as GCFFileRegistry does, so that listing it gives no null.
        if (!dsDir.exists()) dsDir.mkdirs();
        
        // Only files matching this station's client ID and serial number count as existing days.
        File[] gcFiles = dsDir.listFiles(new StationFileFilter(details.clientStationId,details.serialNumber));
        long[] existingDates = new long[gcFiles.length];
        for(int idx=0; idx < gcFiles.length; idx++) {
            RawTrafficDataFilename fileName = new RawTrafficDataFilename();
            fileName.fromString(gcFiles[idx].getName());
            existingDates[idx] = fileName.getStartDate().getTimeInMillis();
        }        
        
        ArrayList<Long> missingDays = new ArrayList<>();
        // Compare all existing dates to days
        Arrays.sort(existingDates);        
        GregorianCalendar gc = TimeUtils.newCalendar(date);        
        int days = TimeUtils.daysDifference(date, TimeUtils.newCalendar().getTimeInMillis());
        // Walks one calendar day at a time. For example, if daysDifference gives 3 and only the
        // first day has a file, the second and third days are returned.
        for(int idx=0; idx < days; idx++) {
            boolean dayFound=false;
            for(long existingDay : existingDates) {
                // Each file's start date is compared with the current day reset to midnight, so a
                // match needs a file starting exactly at that midnight.
                if(existingDay == TimeUtils.resetMidnight(gc)) {
                    dayFound = true;
                    break;
                }
            }
            if(!dayFound) {
                missingDays.add(gc.getTimeInMillis());
            }
            gc.add(Calendar.DATE, 1);
        }
        
        long[] result = new long[missingDays.size()];
        for(int idx=0; idx < result.length; idx++) {
            result[idx] = missingDays.get(idx);
        }        
        return result;
    }

    @Override
    public void storeFile(TrafficLoggerDataFile file) {

    }
    
}
