/*
 * Plugs a TCP/IP logger type into the polling framework. It describes itself through getInfo, and
 * doConnect opens a new TrafficorderTCPIPConnection using the connection details inherited from
 * the base class. connected and disconnect both depend on that connection field. The two data
 * operations throw the base class's not-available error.
 */
package gov.obdeza.traffic.trafficorder.polling;

import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnection;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.vaultagemedia.apputils.ProgressMeter;

import java.io.File;

/** Trafficorder loggers. */
public class TrafficorderLogger extends TrafficLogger
{
    /**
     * Null before doConnect and after disconnect; connected reads it to decide the state.
     */
    private TrafficLoggerConnection conn = null;

    public TrafficorderLogger()
    {
    }

    @Override
    public TrafficLoggerInfo getInfo()
    {
        TrafficLoggerInfo result = new TrafficLoggerInfo("Trafficorder","TfNSW", "1");
        result.setSupportedOperations(false, true);
        return result;
    }

    @Override
    protected void doConnect() throws TrafficLoggerConnectionException
    {
        // Each connect builds a new connection object and replaces any connection held before.
        this.conn = new TrafficorderTCPIPConnection();
        this.conn.connect(this.details);
    }

    @Override
    public void disconnect() throws Exception
    {
        // Disconnect is a no-op when never connected, and the field is cleared even if disConnect
        // throws.
        if(this.conn != null)
        {
            this.conn.disConnect();
        }
        this.conn = null;
    }

    @Override
    public boolean connected()
    {
        // Checks for null first, so it returns false without calling into a cleared connection.
        return this.conn != null && this.conn.connected();
    }

    @Override
    protected void doRetrieveData(TrafficLoggerDataFile dataFile,
                                  File[] storage,
                                  String downloadFormat,
                                  boolean deleteAfterDownload,
                                  ProgressMeter meter)
        throws Exception
    {
        // Always throws, so data retrieval cannot go through this logger.
        super.throwMethodNotAvailable("doRetrieveData");
    }

    @Override
    public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception
    {
        super.throwMethodNotAvailable("getDataFilesWaiting");
        return null;//Unreachable compliance
    }
}
