/*
 * Connects a TIRTL logger over TCP/IP using the configured source, port and credentials, then
 * starts a vehicle stream whose FilterGlue passes each vehicle back to this device with an
 * estimated time since arrival. The logger is made in the constructor, connected in doInit and
 * disconnected in doClose.
 */
package com.wellalin.wimshot;

import com.mibevia.tirtl.TirtlLogger;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;

/**
 * Talks to a TIRTL sensor.
 * 
 */
public class TirtlMonitoringDevice extends TrafficCameraMonitoringDevice
{
    private TirtlLogger logger;

    public TirtlMonitoringDevice()
    {
        this.logger = new TirtlLogger();
    }

    public DeviceManufacturingInfo getDescription()
    {
        return new DeviceManufacturingInfo("TIRTL", "CEOS Industrial", "2");
    }
    
    /**
     * Disconnect.
     */
    protected void doClose() throws Exception
    {
        this.logger.disconnect();
    }
    
    protected void doInit() throws Exception
    {
        TrafficLoggerPollingEntry entry = new TrafficLoggerPollingEntry();
        
        ConnectionDetails connDetails = entry.getConnectionDetails();
        connDetails.IPAddress = super.getConfiguration().source;
        // The port comes from the device config ("port=5010"), else the sensor's usual one.
        Object port = super.getConfiguration().configToMap().get("port");
        connDetails.port = (port != null) ? Integer.parseInt(port.toString()) : TirtlLogger.DEFAULT_PORT;
        connDetails.userName = super.getConfiguration().username;
        connDetails.password = super.getConfiguration().password;
        
        logger.connect(entry);

        FilterGlue glue = new FilterGlue(this);
        // startVehicles runs only after connect returns without throwing; a failed connect ends
        // doInit before any vehicle stream starts.
        logger.startVehicles(glue);
    }

    public void cycle() throws Exception 
    {
        
    }
}
