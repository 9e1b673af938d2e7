/*
 * Polling-system driver for an EMU. doConnect opens a TCP/IP connection and probes the unit with a
 * Connect request. Data retrieval offers no files and returns an empty status. disconnect and
 * connected use the connection doConnect made, so they need an IP-address connection first.
 */
package com.bravetro.emu.polling;

import com.wellalin.pollingsystem.LoggerStatus;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnection;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.vaultagemedia.apputils.ProgressMeter;

import java.io.File;

/**
 * For an EMU to connect to the polling system
 */
public class EMUTrafficLogger extends TrafficLogger
{
	/**
	 * Stays null when the details are not an IP address, because doConnect then opens nothing.
	 */
	private TrafficLoggerConnection conn = null;

	@Override
	public TrafficLoggerInfo getInfo()
	{
		TrafficLoggerInfo info = new TrafficLoggerInfo("EMU", "QFree", "Alpha");
		info.setSupportedOperations(false, true);
		info.supports_QuickPolling = false;

		return info;
	}

	@Override
	protected void doConnect() throws TrafficLoggerConnectionException
	{
		// Only IP-address details are handled; any other details return with no connection and no
		// error.
		if (details.isIPAddress())
		{
			conn = new EMUTCPIPConnection();
			conn.connect(details);

			try
			{
				// An EMUMessage asking for the Connect structure is sent as a probe with a 10-second timeout. Any failure is
				// rethrown as OTHER_PROBLEM together with the details.
				conn.sendMessage(new EMUMessage(), 10000L);
			}
			catch (Exception ex)
			{
				throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.OTHER_PROBLEM, details, ex);
			}
		}
	}

	@Override
	protected void doRetrieveData(TrafficLoggerDataFile dataFile, File[] storage, String downloadFormat, boolean deleteAfterDownload, ProgressMeter meter) throws Exception
	{
	}

	@Override
	public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception
	{
		// Always reports that no files are waiting.
		return new TrafficLoggerDataFile[0];
	}

	@Override
	public LoggerStatus getLoggerStatus() throws Exception
	{
		return new LoggerStatus();
	}

	@Override
	public void disconnect() throws Exception
	{
		// Needs doConnect to have made a connection; otherwise conn is null.
		conn.disConnect();
	}

	@Override
	public boolean connected()
	{
		return conn.connected();
	}
}
