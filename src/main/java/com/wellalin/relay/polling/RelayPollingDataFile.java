/*
 * Describes one file waiting on a relay, identified by a slash-separated path. The name is the
 * last path segment and is taken once in the constructor. The first date comes from parsing that
 * name as a raw traffic data filename on every call. Size and record count are reported as 0, and
 * the landed file count as 1.
 */
package com.wellalin.relay.polling;

import com.wellalin.pollingsystem.TrafficLoggerDataFile;

import geocounts.traffic.formats.RawTrafficDataFilename;

public class RelayPollingDataFile implements TrafficLoggerDataFile {

    private final String path;
    private final String fileName;
    
    
    public RelayPollingDataFile(String path) {
        this.path = path;
        
        
        
        fileName = getFileName(path);
    }
    
    @Override
    public String getName() {
        return fileName;
    }

    @Override
    public long getFirstDate() {
        // parse filename to get date
        RawTrafficDataFilename rtdfn = new RawTrafficDataFilename();
        rtdfn.fromString(fileName);
        
        return rtdfn.getStartDate().getTimeInMillis();
    }

    @Override
    public long size() {
        return 0;
    }

    @Override
    public int numberOfRecords() {
        return 0;
    }

    @Override
    public String getFileType() {
        return "txt";
    }

    @Override
    public int numberOfLandedFiles() {
        return 1;
    }
    
    private String getFileName(String gcPath) {
        // A path with no slash returns the whole string, because lastIndexOf gives -1.
        return gcPath.substring(gcPath.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }
    
    

}
