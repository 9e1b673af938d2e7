/*
 * Wraps a boolean as an FTP message whose parameter is "true" or "false".
 */
package com.wellalin.ftp.polling;

public class FTPBooleanMessage extends FTPTrafficLoggerMessage
{
    public FTPBooleanMessage(boolean result) 
    { super( Boolean.toString(result) ); }
}
