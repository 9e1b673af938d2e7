/*
 * TCP/IP connection for Trafficorder loggers. Sending delegates to the base class's timed wait,
 * and replies are read into TrafficorderMessage objects. A reply ends when the EOT byte arrives.
 */
package gov.obdeza.traffic.trafficorder.polling;

import com.wellalin.pollingsystem.MessageEndList;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.pollingsystem.TrafficLoggerTCPIPConnection;

public class TrafficorderTCPIPConnection extends TrafficLoggerTCPIPConnection
{
    public TrafficorderTCPIPConnection()
    {
    }

    @Override
    public TrafficLoggerMessage sendMessage(TrafficLoggerMessage message, long timeOut) throws Exception
    {
        // Passes the same timeout on to the base class's timed wait, with no retry added here.
        return super.sendMessageWaitForTimeout2(message, timeOut);
    }

    @Override
    public TrafficLoggerMessage createResponse()
    {
        // The base class fills this object from received bytes, so replies decode as
        // TrafficorderMessage.
        return new TrafficorderMessage();
    }

    @Override
    protected void addEndConditions( MessageEndList result )
    {
        //Messages end with an EOT byte
        result.addSimpleEOMCondition((byte) 4);
    }
}
