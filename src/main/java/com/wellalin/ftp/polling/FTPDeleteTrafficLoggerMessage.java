/*
 * FTP message to remove a remote file; doRetrieveData sends the full remote path after
 * downloading.
 */
package com.wellalin.ftp.polling;

public class FTPDeleteTrafficLoggerMessage extends FTPTrafficLoggerMessage
{
    public FTPDeleteTrafficLoggerMessage(String param) 
    { super( param ); }
}
