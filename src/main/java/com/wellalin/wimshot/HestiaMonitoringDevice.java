/*
 * Connects to a Hestia logger over TCP/IP or a serial port, chosen by whether the configured
 * source is an IP address, and gives each connection a HestiaFilterGlue so measured vehicles come
 * back to this device. doInit reads the unit system and port from the configuration map before
 * connecting. doClose closes whichever logger doInit created.
 */
package com.wellalin.wimshot;

import com.welrivex.hestia.HestiaCOMLogger;
import com.welrivex.hestia.HestiaLogger;
import com.welrivex.hestia.IHestiaLogger;
import com.vaultagemedia.apputils.TProperties;
import com.vaultagemedia.apputils.TProperty;
import com.vaultagemedia.apputils.TPropertyType;

import java.util.Map;

/**
 * Uses the ECM driver library to get Hestia information.
 * 
 */
public class HestiaMonitoringDevice extends TrafficCameraMonitoringDevice
{
    /**
     * Set by doInit to the TCP/IP or the serial logger; doClose relies on it.
     */
    private IHestiaLogger logger;

    /**
     * Disconnect.
     */
    protected void doClose() throws Exception
    {
        logger.close();
    }

    protected void doInit() throws Exception
    {
        // true means metric; only a units value of "us", in any letter case, switches to US
        // customary, so a missing or other value stays metric.
        boolean metricOrUSCustomary = true;
        
        Map<String, String> map = super.getConfiguration().configToMap();
        String units = map.get("units");
        if (units != null && units.equalsIgnoreCase("us"))
        {
            metricOrUSCustomary = false;
        }

        // Use TCP/IP if the source is an IP address
        if (super.getConfiguration().isIPAddress())
        {
            // Default TCP/IP port, replaced by the "port" setting when present; a non-numeric
            // value makes parseInt throw and init fails.
            int port = 10001;
            Object e = super.getConfiguration().configToMap().get("port");
            if (e != null)
            {
                port = Integer.parseInt(e.toString());
            }
            this.initAsIP(super.getConfiguration().source, port, metricOrUSCustomary);
        }
        // Otherwise, assume COM port
        else
        {
            // comAndBaud[0] is used as the serial port name and comAndBaud[1] as the baud rate
            // text.
            String[] comAndBaud = super.getConfiguration().configToStandardCOMAndBaud(9600);
            this.initAsCOM(comAndBaud[0], Integer.parseInt(comAndBaud[1]), metricOrUSCustomary);
        }
    }

    private void initAsIP(String address, int ipport, boolean metricOrUSCustomary) throws Exception
    {
        ConnectionDetails conn = new ConnectionDetails();
        conn.IPAddress = address;
        conn.port = ipport;

        logger = new HestiaLogger();
        logger.connect(conn, new HestiaFilterGlue(this), metricOrUSCustomary);
    }

      private void initAsCOM(String commPort, int baud, boolean metricOrUSCustomary) throws Exception
    {
        ConnectionDetails conn = new ConnectionDetails();
        conn.commPort = commPort;
        conn.baudRate = baud;

        // Connect to Hestia via serial cable
        logger = new HestiaCOMLogger();
        logger.connect(conn, new HestiaFilterGlue(this), metricOrUSCustomary);
    }

    public DeviceManufacturingInfo getDescription()
    {
        return new DeviceManufacturingInfo("Hestia", "ECM", null);
    }

    
    public TProperties getConfigurationOptions()
    {
        TProperties result = new TProperties();
        // The default text "metric/us" is not "us", so left unchanged it selects metric in doInit.
        result.put(new TProperty("units", "Units", "metric/us"));
        result.put(new TProperty("commport", "Serial port", "COM1"));
        TProperty baud = new TProperty("baud", "Baud rate", "9600");
        baud.setUnits(TPropertyType._int);        
        result.put(baud);

        TProperty ipport = new TProperty("port", "TCP/IP port", "10001");
        ipport.setUnits(TPropertyType._int);        
        result.put(ipport);
        
        return result;
    }
}
