/*
 * Describes one data file listed in a Phoenix counter's directory: site ID, size, retrieved flag,
 * start and end times, and file ID. The constructor turns the start and end time arrays into epoch
 * milliseconds and records its own creation time, which getName puts at the front of the file
 * name. compareTo sorts newest start first.
 */
package com.oblario.polling;

import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.traffic.common.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PhoenixDataFile
implements TrafficLoggerDataFile, Comparable<PhoenixDataFile>
{
    private final SimpleDateFormat sdfDate = TimeUtils.simpleDateFormat("yy-MM-dd");
    private final SimpleDateFormat sdfTime = TimeUtils.simpleDateFormat("HHmm");

    private final String fileSiteID;
    private boolean storageModeOfFile;
    private int numLanes = 0;
    private final int fileSizeInBytes;
    private final boolean retrieved;
    private final long startTime;
    private final long endTime;
    private final int fileID;
    private final Date now;

    public PhoenixDataFile(String fileSiteID, int sizeInBytes,
            boolean storageMode, boolean retrieved, int[] startYMDHMS, int[] endMdyhm, int fileID) {
        this.fileSiteID = fileSiteID;
        this.storageModeOfFile = storageMode;
        this.retrieved = retrieved;
        fileSizeInBytes = sizeInBytes;
        // Both arrays are read with the same index order (2, 0, 1, 3, 4) and the last two
        // arguments fixed at 0, so each array needs at least five elements.
        this.startTime = TimeUtils.newCalendar(startYMDHMS[2], startYMDHMS[0],
                startYMDHMS[1], startYMDHMS[3], startYMDHMS[4],0,0).getTimeInMillis();
        this.endTime = TimeUtils.newCalendar(endMdyhm[2], endMdyhm[0],
                endMdyhm[1], endMdyhm[3], endMdyhm[4],0,0).getTimeInMillis();
        this.fileID = fileID;
        // Captured once here, so two objects made on different days for the same file produce
        // different names.
        now = TimeUtils.newCalendar().getTime();
    }

    @Override
    public String getName() {
        // Builds "<creation yy-MM-dd> <site> (Start <yy-MM-dd> at <HHmm>)_<fileID>.BIN", with
        // fileID written as a decimal int.
        Date d = TimeUtils.newCalendar(startTime).getTime();
        StringBuilder sb = new StringBuilder();
        sb.append(sdfDate.format(now));
        sb.append(" ");
        sb.append(fileSiteID);
        sb.append(" (Start ");
        sb.append(sdfDate.format(d));
        sb.append(" at ");
        sb.append(sdfTime.format(d));
        sb.append(")_");
        sb.append(fileID);
        sb.append(".BIN");
        return sb.toString();
    }


    @Override
    public long getFirstDate() {
        return startTime;
    }

    @Override
    public long size() {
        return fileSizeInBytes;
    }

    //This is the number one would use to calculate traffic volumes,
    //this is not known from the file directory.
    @Override
    public int numberOfRecords() {
        return -1;
    }

    @Override
    public String getFileType() {
        return "";
    }

    @Override
    public int numberOfLandedFiles() {
        return 1;
    }

    // Newest start time first
    @Override
    public int compareTo(PhoenixDataFile o) {
        // Arguments are reversed to get descending order. For example, this start 100 and other
        // start 200 gives compare(200, 100) = 1, so this file sorts after the newer one.
        return Long.compare(o.startTime, this.startTime);
    }

    public int getFileIDAsHex() {
        return fileID;
    }

    public boolean hasBeenRetrieved() {
        return retrieved;
    }
}
