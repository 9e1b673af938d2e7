/*
 * One directory listing entry: name, directory flag, size and modification date.
 */
package com.wellalin.ftp.polling;

public interface LSTrafficLoggerMessage
{
    public String getName();
    public boolean isDir();
    public long size();
    public long getModifyDate();
}
