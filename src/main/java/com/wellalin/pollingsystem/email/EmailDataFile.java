/*
 * Keeps a name, a uid starting at zero and a new flag, and answers the TrafficLoggerDataFile
 * queries from them. Only getName reads a field. The type is null, the first date, record count
 * and size are zero, and the landed file count is one.
 */
package com.wellalin.pollingsystem.email;

import com.wellalin.pollingsystem.TrafficLoggerDataFile;

public class EmailDataFile implements TrafficLoggerDataFile
{
    public String name;
    public long uid=0L;
    public boolean isNew;

    public EmailDataFile(String name)
    {
        this.name=name;
    }

    @Override
    public String getFileType()
    {
        return null;
    }

    @Override
    public long getFirstDate()
    {
        return 0;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public int numberOfRecords()
    {
        return 0;
    }

    @Override
    public long size()
    {
        return 0;
    }

    @Override
    public int numberOfLandedFiles()
    {
        return 1;
    }
}
