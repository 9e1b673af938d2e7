/*
 * Holds a 256-byte buffer that is allocated with each instance.
 */
package gov.obdeza.traffic.trafficorder.polling;

public class Block0
{
    public final byte[] data = new byte[256];
}
