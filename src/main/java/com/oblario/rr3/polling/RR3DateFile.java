/*
 * Describes one file held in the counter's memory for the polling system: header fields copied
 * from a StartFileSimpleRec, start and stop times as year-month-day and hour-minute arrays, and a
 * count of 2K pages. The name comes from the replaceable fileNaming convention, which uses the
 * start time through getFirstDate.
 */
package com.oblario.rr3.polling;

import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.traffic.common.TimeUtils;

public class RR3DateFile extends StartFileSimpleRec implements TrafficLoggerDataFile {
    private final int num2kPages;
    private final int filenumber;
    public final boolean retrieved;
    /**
     * Date arrays are indexed as year, 1-based month, day; time arrays as hour, minute.
     */
    private final int[] start_yMd;
    private final int[] start_hm;
    private final int[] stop_yMd;
    private final int[] stop_hm;
    public final int numberOfMinutes;

    public RR3DateFile(int fileNumber, int num2kPages, StartFileSimpleRec sfsr, boolean retrieved, int[] start_yMd, int[] start_hm, int[] stop_yMd, int[] stop_hm, int numberOfMinutes) {
        filenumber = fileNumber;
        this.num2kPages = num2kPages;
        copyFrom(sfsr);
        this.retrieved = retrieved;
        this.start_yMd = start_yMd;
        this.start_hm = start_hm;
        this.stop_yMd = stop_yMd;
        this.stop_hm = stop_hm;
        this.numberOfMinutes = numberOfMinutes;
    }

    /**
     * Public and mutable: setting gcfbin changes getName and toString for this instance only.
     */
    public RR3DateFileNamingConvention fileNaming = RR3DateFileNamingConvention.standard;

    @Override
    public String getName() { return fileNaming.apply(this); }


    @Override
    public long getFirstDate() {
        // The month is shifted to 0-based and seconds and millis are zero, so the start has minute
        // resolution.
        return TimeUtils.newCalendar(start_yMd[0], start_yMd[1] - 1, start_yMd[2], start_hm[0], start_hm[1], 0, 0).getTimeInMillis();
    }

    @Override
    public long size() { return num2kPages * RR3PollingLogger.PAGE_SIZE_2K; }

    @Override
    public int numberOfRecords() { return -1; }   //  TODO: calculate

    @Override
    public String getFileType() { return "BIN"; }

    @Override
    public int numberOfLandedFiles() { return 1; }

    public int getFileID() {return filenumber; }

    @Override
    public String toString() { return getName() + " " + size() + " " + getFirstDate(); }
}
