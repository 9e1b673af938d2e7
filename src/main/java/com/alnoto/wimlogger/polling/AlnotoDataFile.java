/*
 * Represents one day of a logger's records as a polling data file whose only identity is a
 * RawTrafficDataFilename. There are two ways to build one. The logger builds it from a device ID
 * and a day start (sequence 0) when listing days still to fetch, or from an existing name when
 * scanning the destination folder. getName then names the downloaded file, and getFirstDate gives
 * the start of the requested range.
 */
package com.alnoto.wimlogger.polling;

import com.wellalin.pollingsystem.TrafficLoggerDataFile;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataFilename;

public class AlnotoDataFile implements TrafficLoggerDataFile
{
    private final String deviceID;
    private final RawTrafficDataFilename fileName;

    public AlnotoDataFile(String deviceID, long date)
    {
        this.fileName = RawTrafficDataFilename.create(deviceID, RawFmtUtils.newGregorianCalendar(date), 0L);
        this.deviceID = deviceID;
    }

    public AlnotoDataFile(String fileName)
    {
        this.fileName = new RawTrafficDataFilename(fileName);
        // The device ID is read back from the parsed name, which lets the folder filter match
        // stored files to a device.
        this.deviceID = this.fileName.getStationID();
    }
    @Override
    public String getName()
    {
        return this.fileName.toString();
    }

    @Override
    public long getFirstDate()
    {
        return this.fileName.getTime();
    }

    @Override
    public long size()
    {
        return 0;
    }

    @Override
    public int numberOfRecords()
    {
        return 0;
    }

    @Override
    public String getFileType()
    {
        return "txt";
    }

    @Override
    public int numberOfLandedFiles()
    {
        return 1;
    }

    public String getDeviceID()
    {
        return this.deviceID;
    }
}
