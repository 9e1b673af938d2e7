/*
 * Bridges a Culway logger to the traffic-camera device framework. doInit wires a filter glue so
 * each vehicle the logger reports is passed back to this device, then takes the phone number, COM
 * port and baud from the device configuration and connects; doClose disconnects.
 */
package com.wellalin.wimshot;

import com.dorlevio.culway.CulwayLogger;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.vaultagemedia.apputils.TProperties;
import com.vaultagemedia.apputils.TProperty;
import com.vaultagemedia.apputils.TPropertyType;

/**
 * Driver for Culway
 * </p>
 *
 */
public class CulwayMonitoringDevice extends TrafficCameraMonitoringDevice {
    private CulwayLogger logger = new CulwayLogger ();

    @Override
    public void cycle () throws Exception {
    }

    @Override
    public void doInit () throws Exception {
	CulwayFilterGlue glue = new CulwayFilterGlue (this);
    logger.setReceiver (glue);
	logger.getCalibrationFactors ().setDetectorSpacing (10.0d);

	TrafficLoggerPollingEntry entry = new TrafficLoggerPollingEntry ();

	// Connection details
	ConnectionDetails conn = entry.getConnectionDetails ();

	conn.phoneNumber = null;
	// If reading the source fails, phoneNumber stays null.
	try {
	    conn.phoneNumber = getConfiguration ().source;
	}
	catch (Exception ignore) {}	

	// A missing or unparseable baud falls back to 9600; a missing commport key makes this throw
	// NullPointerException, so doInit fails before connecting.
	String[] comAndBaud = getConfiguration ().configToStandardCOMAndBaud (9600);

	conn.commPort = comAndBaud[0];
	conn.baudRate = Integer.parseInt (comAndBaud[1]);

	logger.connect (entry);
    }

    @Override
    protected void doClose () throws Exception {
        logger.disconnect ();
    }
    
    @Override
    public TProperties getConfigurationOptions () {
        TProperties result = new TProperties ();
        
	// These keys match the ones configToStandardCOMAndBaud reads.
	result.put (new TProperty ("commport", "Serial port", "COM1"));
	
	TProperty baud = new TProperty ("baud", "Baud Rate", "9600");
	baud.setUnits (TPropertyType._int);
	result.put (baud);

	return result;
    }

    @Override
    public DeviceManufacturingInfo getDescription () {
	return new DeviceManufacturingInfo ("Culway", "ARRB", null);
    }
}
