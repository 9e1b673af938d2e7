/*
 * FTP message to change directory; listFiles sends root plus offset as its path.
 */
package com.wellalin.ftp.polling;

public class FTPCDTrafficLoggerMessage extends FTPTrafficLoggerMessage
{
    public FTPCDTrafficLoggerMessage(String param) { super( param ); }
}
