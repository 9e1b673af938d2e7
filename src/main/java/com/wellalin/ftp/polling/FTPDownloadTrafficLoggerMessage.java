/*
 * FTP message pairing a remote path with the local File the download is written to.
 */
package com.wellalin.ftp.polling;

import java.io.File;

public class FTPDownloadTrafficLoggerMessage extends FTPTrafficLoggerMessage
{
    private File storage;

    public FTPDownloadTrafficLoggerMessage(String param, File f)
    { super(param); storage = f; }

    public File getDest() { return storage; }
}
