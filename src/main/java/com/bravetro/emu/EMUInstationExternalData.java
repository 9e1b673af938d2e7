package com.bravetro.emu;

import geocounts.traffic.formats.LatLongCoordinate;

import java.io.File;

/**
 * Station number and geo location of an EMU station
 * 
 */
public class EMUInstationExternalData extends LatLongCoordinate {
    public String groupName;
    public String stationID;
    public String errorMessage;
    /**
     * Both speed limits stay 0 until set.
     */
    public double speedLimit_NE=0;
    public double speedLimit_SW=0;
    public File destinationFolder;
}
