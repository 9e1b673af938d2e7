/*
 * Polls a logger by finding which past days have no file yet in the destination folder, then
 * downloading each such day as one comma-separated export. getDataFilesWaiting computes a start
 * day from daysToGet, asks getMissingFilesSince for the day starts that have no matching file, and
 * wraps each one as an AlnotoDataFile. doRetrieveData then sends an AlnotoDownloadMessage for one
 * such file over the AlnotoWIMConnection that doConnect opened from the inherited details. Files
 * on disk are recognised only by parsing their names back into AlnotoDataFile.
 */
package com.alnoto.wimlogger.polling;

import com.wellalin.pollingsystem.PollingFilenameConvention;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.db.LoggerRec;
import com.wellalin.traffic.common.TimeUtils;
import com.vaultagemedia.apputils.ProgressMeter;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlnotoWIMPollingLogger extends TrafficLogger
{
    private AlnotoWIMConnection conn;
    private final AlnotoFilename nameingConvention = new AlnotoFilename();
    /**
     * Sets where getDataFilesWaiting starts looking, as a day offset from now taken through
     * numDays.
     */
    private LoggerRec.DaysToGet daysToGet = LoggerRec.DaysToGet.CURRENT_YEAR;

    @Override
    public TrafficLoggerInfo getInfo()
    {
        TrafficLoggerInfo info = new TrafficLoggerInfo("Alnoto 5204A","Alnoto","1.3.1");
        info.setSupportedOperations(false, true);
        info.supports_QuickPolling = true;
        return info;
    }

    @Override
    protected void doConnect() throws TrafficLoggerConnectionException
    {
        // A new connection is built on every connect, from the inherited details.
        conn = new AlnotoWIMConnection();
        conn.connect(details);
    }

    @Override
    public void disconnect() throws Exception
    {
        conn.disConnect();
    }

    @Override
    public boolean connected()
    {
        return conn.connected();
    }

    @Override
    protected void doRetrieveData(TrafficLoggerDataFile dataFile, File[] storage, String downloadFormat, boolean deleteAfterDownload, ProgressMeter meter) throws Exception
    {
        // The reply is written beside storage[0], in its parent folder, under the data file's own
        // name rather than storage[0]'s name.
        AlnotoDownloadMessage message = new AlnotoDownloadMessage((AlnotoDataFile)dataFile,storage[0].getParentFile());
        conn.sendMessage(message,0);
    }

    @Override
    public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception
    {
        GregorianCalendar gc = RawFmtUtils.newGregorianCalendar();
        // The start point is now shifted by numDays days. It yields work only if it lands before
        // today's midnight, because getMissingFilesSince stops there.
        gc.add(Calendar.DATE, daysToGet.numDays());
        ArrayList<Long> missingDays = getMissingFilesSince(details.deviceID,gc.getTimeInMillis());
        // There is one data file per missing day, in ascending day order, each carrying that day's
        // midnight time.
        AlnotoDataFile [] result = new AlnotoDataFile[missingDays.size()];
        for (int idx = 0; idx < missingDays.size();idx++)
        {
            AlnotoDataFile file = new AlnotoDataFile(details.deviceID,missingDays.get(idx));
            result[idx] = file;
        }
        return result;
    }

    @Override
    public PollingFilenameConvention getDefaultNamingConvention()
    {
        return nameingConvention;
    }


    /**
     * Returns the midnight start of every day, from the day of oldestTallyToGet up to but not
     * including today, that no station file covers. For example, starting three days ago with one
     * file dated two days ago gives the midnights of three days ago and of yesterday.
     */
    private ArrayList<Long> getMissingFilesSince(String deviceID, long oldestTallyToGet) throws Exception
    {
        ArrayList<Long> result = new ArrayList<Long>();
        // Today is excluded because the loop stops before today's midnight, so a day is requested
        // only once it has ended.
        long currentTime = TimeUtils.resetMidnight(TimeUtils.newCalendar());

        File [] files =getStationFiles(deviceID);
        GregorianCalendar gc = TimeUtils.newCalendar(oldestTallyToGet);
        TimeUtils.resetMidnight(gc);

        ArrayList<Long> startTimes = new ArrayList<Long>();
        // Each file's day comes from the time parsed from its name, not from its contents or
        // modification time.
        for (File file : files)
        {
            AlnotoDataFile kF = new AlnotoDataFile(file.getName());
            startTimes.add(kF.getFirstDate());
        }

        while (gc.getTimeInMillis() < currentTime)
        {
            boolean dayFound = false;
            // Every known file is checked for every day, so the cost grows with days times files;
            // a day covered by several files is still counted once.
            for (long fileStartTime : startTimes)
            {
                if (TimeUtils.areSameDay(fileStartTime,gc.getTimeInMillis()))
                {
                    dayFound = true;
                }
            }
            if (!dayFound)
            {
                result.add(gc.getTimeInMillis());
            }
            gc.add(Calendar.DATE, 1);
        }
        return result;
    }

    private File[] getStationFiles(String deviceID)
    {
        // Only files whose parsed station ID equals deviceID are returned.
        return details.getDestinationFolder().listFiles(new AlnotoFileNameFilter(deviceID));
    }

    private static class AlnotoFileNameFilter implements FileFilter
    {
        private final String deviceID;

        public AlnotoFileNameFilter(String deviceID)
        {
            this.deviceID = deviceID;
        }

        @Override
        public boolean accept(File pathname)
        {
            // The whole file name is parsed as a RawTrafficDataFilename just to read its station
            // ID.
            AlnotoDataFile name = new AlnotoDataFile(pathname.getName());
            return name.getDeviceID().equals(deviceID);
        }

    }

    private static class AlnotoFilename extends PollingFilenameConvention
    {
        @Override
        public String format(TrafficLoggerPollingEntry entry, TrafficLoggerDataFile df, int idx)
        {
            // Stored files are named exactly as getName builds them, which keeps them parseable by
            // the folder filter and the missing-day scan.
            AlnotoDataFile dataFile = (AlnotoDataFile)df;
            return dataFile.getName();
        }
    }
}
