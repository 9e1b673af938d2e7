/*
 * Drives a device over a TCP socket as a TrafficLogger. doConnect opens the socket and logs in,
 * and exec runs each TirtlCommand on the shared writer and reader. startVehicles switches the
 * device to asynchronous vehicle data and hands the reader to a TirtlResponseReader. Only
 * connecting, login, reading the clock, listing help and realtime vehicles are implemented;
 * listing and retrieving files throw through throwMethodNotAvailable.
 */
package com.mibevia.tirtl;

import com.wellalin.pollingsystem.CommandHelpItem;
import com.wellalin.pollingsystem.EnumLoggerUnits;
import com.wellalin.pollingsystem.LoggerStatus;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.traffic.filters.VehicleFilter;
import com.vaultagemedia.apputils.ProgressMeter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;
import java.util.List;

public class TirtlLogger extends TrafficLogger {

	/**
	 * Used by connect(String) when no port is given.
	 */
	public static int DEFAULT_PORT = 5010;
	
	private TirtlResponseReader rr;
	private Socket s;
	private BufferedReader br;
	private PrintWriter pw;
	

	@Override
	public TrafficLoggerInfo getInfo() {
		TrafficLoggerInfo result = new TrafficLoggerInfo("TIRTL", "CEOS",
				"1");
		result.setSupportedOperations(false, false);
		result.supports_Realtime = true;
		return result;
	}

	@Override
	public void disconnect() throws Exception {
		// The response reader is stopped before the socket and streams close beneath it.
		if (rr != null) {
			rr.stop();
			rr = null;
		}
		if (s != null) {
			s.close();
		}
		if (br != null)
			br.close();
		if (pw != null)
			pw.close();
	}

	@Override
	public boolean connected() {
		if (s != null) {
			// True only while a socket exists, has connected and has not been closed.
			return s.isConnected() && !s.isClosed();
		} else {
			return false;
		}
	}
	
	public void connect(String inputIPAddress) throws Exception {
		connect(inputIPAddress, DEFAULT_PORT);
	}
	
	@Override
	protected void doConnect() throws TrafficLoggerConnectionException {

	    try { 
		   // Socket failures map to HOST_NOT_ALIVE and login failures to HOST_NOT_LISTENING, so
		   // callers can tell an unreachable host from a rejected login.
		   connect(details.IPAddress, details.port);
	    } catch (Exception ex) { 
	    	throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.HOST_NOT_ALIVE, this.details, ex);  	    	
	    }
	    
	    try { 
	       login(details.userName, details.password);
	    } catch (Exception ex) { 
	    	throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.HOST_NOT_LISTENING, this.details, ex);  	    	
	    }
	}	

	public void connect(String inputIPAddress, int inputPort)
			throws Exception {
			s = new Socket(inputIPAddress, inputPort);
			InputStream is = s.getInputStream();
			OutputStream os = s.getOutputStream();

			// The writer has no auto-flush; doPerform flushes after each command line.
			pw = new PrintWriter(os);
			br = new BufferedReader(new InputStreamReader(is));
	}

	public void login(String username, String password) throws Exception {
	    LOGIN_authenticate command = new LOGIN_authenticate();
	    command.setUsernamePassword(username, password);
	    exec(command);
	}

	public void startVehicles(VehicleFilter receiver) throws Exception {

		// Both enable commands are sent, and their replies read, on this thread before the same
		// reader is passed to TirtlResponseReader.
		exec(new ASYNC_enable());
		exec(new TRAFFIC_vehicle_async_enable());

		TirtlAsyncDataHandler handler = new Traffic_Handler(receiver);
		
		rr = new TirtlResponseReader(br, handler); 
		rr.execute();		
		
	}


	@Override
	public LoggerStatus getLoggerStatus() throws Exception {		
		
		LoggerStatus result = new LoggerStatus();
		// Only currentTime is read from the device; the identity fields stay null and
		// availableMemory is -1.
		result.stationId = null;
		result.serialNumber = null;
		result.firmwareVersion = null;
		result.engineeringUnits = EnumLoggerUnits.METRIC;
		result.currentTime = getDateTime();
		result.availableMemory = -1;		
		return result;
		
	}

	public long getDateTime() throws Exception { 
		Date result = (Date) exec(new GET_DateTime());		
		// Returns the device clock as milliseconds since the epoch.
		return result.getTime();
	}
	
	public Object exec(TirtlCommand cmd) throws Exception {
		// Requires connect to have run first, since init binds pw and br; the command name is
		// reported to the observer before the command runs.
		cmd.init(pw, br);
		super.getObserver().other(cmd.getName());
		return cmd.perform();
	}
	
	@Override
	public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll)
			throws Exception {
        throwMethodNotAvailable("getDataFilesWaiting");
        return null;
	}

	@Override
	protected void doRetrieveData(TrafficLoggerDataFile dataFile,
			File[] storage, String downloadFormat,
			boolean deleteAfterDownload, ProgressMeter meter) throws Exception {
        throwMethodNotAvailable("retrieveData");
	}

	@Override
	public String runExtendedCommand(String[] command, ProgressMeter meter)
			throws Exception {
        return null;
	}

	@Override
	public void getExtendedCommandHelp(List<CommandHelpItem> result)
			throws Exception {
        String[] info = (String[]) exec(new com.mibevia.tirtl.Help());
        // Each help line becomes one CommandHelpItem.
        for(int i=0; i<info.length; i++) {
           result.add(new CommandHelpItem(info[i]));
        }
	}
	
	
		
}
