/*
 * Base for FTP polling messages, which carry one string parameter such as a path. The byte
 * encoding, decoding and received-data methods return empty arrays or 0, so no byte-level payload
 * is produced.
 */
package com.wellalin.ftp.polling;

import com.wellalin.pollingsystem.TrafficLoggerMessage;

public abstract class FTPTrafficLoggerMessage extends TrafficLoggerMessage
{
    private String param;

    public FTPTrafficLoggerMessage(String param)
    { this.param = param; }

    @Override
    public byte[] toByteArray() throws Exception
    { return new byte[0]; }

    @Override
    public int decodeMessage(byte[] message) throws Exception
    { return 0; }

    @Override
    public byte[] getDataReceived()
    { return new byte[0]; }

    public String getParam()
    { return param; }
}
