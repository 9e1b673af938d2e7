/*
 * Plain holder: Header is fixed at 0xFF, and the other public fields start at zero and are never
 * checked.
 */
package com.iss.rtms.polling;

/**
 * This class represents the header used for all the messages that are sent to and
 * by the loggers.
 */
public class RTMSMessage
{
    final public int Header = 0xFF;
    public int MessageQualifier;
    public int MessageLength;
    public int RTMS_ID;
    public int Checksum;
}
