/*
 * Turns an AlnotoDataFile into the JSON export request for one day of vehicle records, along with
 * the file the answer is saved to. AlnotoWIMConnection.sendMessage posts getMessageBody and writes
 * the reply to getDestFile.
 */
package com.alnoto.wimlogger.polling;

import com.wellalin.pollingsystem.TrafficLoggerMessage;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlnotoDownloadMessage extends TrafficLoggerMessage
{
    private final GregorianCalendar from;
    private final GregorianCalendar to;
    private final File dest;
    private final SimpleDateFormat sdf;

    public AlnotoDownloadMessage(AlnotoDataFile dataFile, File destDir)
    {
        // The output is named after the data file, so downloading the same day again overwrites
        // the same file in destDir.
        dest = new File(destDir, dataFile.getName());
        sdf = RawFmtUtils.simpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        from = RawFmtUtils.newGregorianCalendar(dataFile.getFirstDate());
        // The range end is a copy of the start moved one calendar day. For example, a file
        // starting at 00:00 on one day asks for records up to 00:00 the next day.
        to = RawFmtUtils.newGregorianCalendar(from.getTimeInMillis());
        to.add(Calendar.DATE, 1);
    }

    @Override
    public byte[] toByteArray() throws Exception
    {
        return null;
    }

    @Override
    public int decodeMessage(byte[] message) throws Exception
    {
        return 0;
    }

    @Override
    public byte[] getDataReceived()
    {
        return null;
    }

    public String getMessageBody()
    {
        StringBuilder sb = new StringBuilder();
        // Both bounds use gte and lte, so a record timed exactly at the end midnight also matches.
        // Rows are sorted by StartTimeStr and exported as comma-separated text with a header row
        // and a newline row separator.
        sb.append("{ \"filter\": {\"andQuery\": [{\"range\": {\"StartTimeStr\": {\"gte\": \"");
        sb.append(sdf.format(from.getTime()));
        sb.append("\",\"lte\": \"");
        sb.append(sdf.format(to.getTime()));
        sb.append("\"}}}],\"sort\": {\"field\": \"StartTimeStr\", \"order\": 0}, \"type\": \"full\"},\"metadata\": {\"header\": true,\"options\": {\"colSeparator\": \",\",\"rowSeparator\": \"\\n\"}}}");
        return sb.toString();
    }

    public File getDestFile()
    {
        return dest;
    }
}
