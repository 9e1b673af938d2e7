package com.ellarex.smartsensorhd.z1;

/**
 * Checked exception thrown by CRC8.validate. headerOrBody tells the caller which part of a Z1
 * frame failed.
 */
public class CRC8Exception extends Exception {
    private static final long serialVersionUID = 1L;
    public final boolean headerOrBody;
    /**
     * Signals a checksum failure.
     * @param headerOrBody true if the checksum is in the header, false otherwise.
     */
    public CRC8Exception(boolean headerOrBody, int expectedCRC, int foundCRC) {
        this.headerOrBody=headerOrBody;

    }
}
