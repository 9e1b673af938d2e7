/*
 * Adapts the XL-1000 device to the TrafficLogger polling framework. doConnect creates a new
 * XL1000InetConnection and connects it with the inherited details, connected reports that
 * connection's state, and disconnect closes it, so a connect must come before a disconnect. Data
 * retrieval and file listing are passed to the superclass helper that reports a method as not
 * available.
 */
package com.weldatra.xl1000;

import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.vaultagemedia.apputils.ProgressMeter;

import java.io.File;

public class XL1000Logger extends TrafficLogger
{

	
	private XL1000InetConnection xlConn;
	
	@Override
	public TrafficLoggerInfo getInfo() {
		return new TrafficLoggerInfo( "XL 1000", "ETG", "1" );
	}
	
	@Override
	protected void doConnect() throws TrafficLoggerConnectionException 
	{
		xlConn = new XL1000InetConnection();
		xlConn.connect( details );

	}

	@Override
	public void disconnect() throws Exception 
	{
		xlConn.disConnect();
	}

	@Override
	public boolean connected() {
		// Before the first doConnect no connection object exists, so this returns false instead of
		// querying one.
		if ( xlConn != null ) {
			return xlConn.connected();
		}
		return false;
	}

	@Override
	protected void doRetrieveData(TrafficLoggerDataFile dataFile, File[] storage, String downloadFormat,
			boolean deleteAfterDownload, ProgressMeter meter) throws Exception {
		super.throwMethodNotAvailable( "doRetrieveData" );
	}

	@Override
	public TrafficLoggerDataFile[] getDataFilesWaiting( boolean quickPoll ) throws Exception {
		super.throwMethodNotAvailable( "getDataFilesWaiting" );
		return null;
	}
	
	
	
}
