/*
 * Builds the destination name for a downloaded FTP file. It is the file name alone when the
 * connection flattens directories, otherwise the file's offset from root, a slash, then the name.
 * hasOffset reports that names carry such an offset.
 */
package com.wellalin.ftp.polling;

import com.wellalin.pollingsystem.PollingFilenameConvention;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;

public class FTPPollingFilenameConvention extends PollingFilenameConvention
{
    @Override
    public String format(TrafficLoggerPollingEntry entry, TrafficLoggerDataFile dataFile, int fileIdForTimeStampOffset)
    {
        FTPTrafficLoggerDataFile sftpDataFile = (FTPTrafficLoggerDataFile)dataFile;
        StringBuilder sb = new StringBuilder();
        if(!entry.getConnectionDetails().flattenDirectories)
        {
            sb.append(sftpDataFile.getOffsetFromRoot());
            sb.append("/");
        }
        sb.append(sftpDataFile.getName());
        return sb.toString();
    }

    @Override
    public boolean hasOffset()
    { return true; }
}
