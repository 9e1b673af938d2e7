/*
 * Response message type for the Trafficorder connection. Encoding and received-data return null
 * and decoding returns 0, none of them reading any input.
 */
package gov.obdeza.traffic.trafficorder.polling;

import com.wellalin.pollingsystem.TrafficLoggerMessage;

public class TrafficorderMessage extends TrafficLoggerMessage
{

    @Override
    public byte[] toByteArray() throws Exception
    {
        return null;
    }

    @Override
    public int decodeMessage(byte[] message) throws Exception
    {
        return 0;
    }

    @Override
    public byte[] getDataReceived()
    {
        return null;
    }
}
