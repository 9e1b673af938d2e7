/*
 * Describes one raw traffic data file to the polling system from a station ID, a device ID and a
 * start time, building its name with RawTrafficDataFilename. Size and record count are reported as
 * zero, the type as "txt" and the landed-file count as one. getDeviceName builds the name the same
 * way as getName but from the device ID instead of the station ID.
 */
package com.bravetro.emu;

import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.traffic.common.TimeUtils;

import geocounts.traffic.formats.RawTrafficDataFilename;

public class EMUInstationDataFile implements TrafficLoggerDataFile {
    private final String stationID;
    private final String deviceID;
    private final long date;
    
    public EMUInstationDataFile(String stationID, String deviceID, long date) {
        this.stationID = stationID;
        this.deviceID = deviceID;
        this.date = date;
    }
    
    @Override
    public String getName() {
        RawTrafficDataFilename fileName = new RawTrafficDataFilename();
        fileName.setStationID(stationID);
        fileName.setStartDate(TimeUtils.newCalendar(date));
        return fileName.toString();
    }

    @Override
    public long getFirstDate() {
        return date;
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
    
    public String getDeviceName() {
        RawTrafficDataFilename fileName = new RawTrafficDataFilename();
        fileName.setStationID(deviceID);
        fileName.setStartDate(TimeUtils.newCalendar(date));
        return fileName.toString();        
    }
}
