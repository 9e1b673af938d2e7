/*
 * Drives a Culway logger over a serial port set to 7 data bits, 1 stop bit and even parity,
 * optionally dialling a modem first, by writing text commands and reading replies as they arrive.
 * Incoming bytes reach serialEvent, which feeds them to the response listener and turns finished
 * or partial responses into vehicles (handed to the receiver filter), a station header, a
 * simple-command result or an invalid-command flag. Command methods write one line and some of
 * them sleep, then check whether serialEvent flagged the command as rejected and resend it. The
 * fields lastCommandValidity, stationHeaderInformation and lastSimpleCommand are set from
 * serialEvent and polled by the waiting methods.
 */
package com.dorlevio.culway;

import com.deus.wim.culway.CRDCommentRec;
import com.deus.wim.culway.CRDProcessor;
import com.deus.wim.culway.CRDVehicleRec;
import com.deus.wim.culway.CulwayCalibrationFactors;
import com.deus.wim.culway.CulwayDDLRec;
import com.deus.wim.culway.DDLInterpreter;
import com.wellalin.pollingsystem.CommandHelpItem;
import com.wellalin.pollingsystem.EnumLoggerUnits;
import com.wellalin.pollingsystem.LoggerStatus;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.vaultagemedia.apputils.ProgressMeter;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import dorrolia.SerialPortEventDataAvailableListener;
import dorrolia.SerialPortWrapper;
import dorrolia.WrapperFactory;

/*
 * Talks to a Culway logger over a serial port (optionally via a dial-up modem)
 */
public class CulwayLogger extends TrafficLogger implements SerialPortEventDataAvailableListener{
	/**
	 * Null until doConnect opens a port and again after disconnect; connected() reports false
	 * while it is null.
	 */
	private SerialPortWrapper serialPort;
	
	// in - from culway to this logger; out - from this logger to culway
	protected InputStream in;
	protected PrintWriter out;
	
	// any vehicles found are passed to this object
	private VehicleFilter vehicleReceiver;
	
	/**
	 * When true, every received character is echoed to System.out and each command and response is
	 * passed to debug.
	 */
	private boolean debugging = false;
	// object used to process the CRD and make it into Vehicles
	private CRDProcessor crdproc = null;
	/**
	 * Builds lines from the raw bytes; addData returns the whole response only when byte 17 or 19
	 * arrives, and peekResponse exposes the lines gathered so far.
	 */
	private CulwayLoggerResponseListener interpreter = new CulwayLoggerResponseListener();
	/**
	 * Non-null only while execSimple is waiting, so interpretResponse can offer it the first line
	 * of each response.
	 */
	private SimpleCulwayCommand lastSimpleCommand;
	
	/**
	 * Shared by every '$' record decoded in serialEvent; DDL records get a new tally each time
	 * instead.
	 */
	private WimnetTally lastTally = new WimnetTally();
	
	/**
	 * Reset to true by send before each command and set to false when an "** INVALID COMMAND"
	 * response is interpreted.
	 */
	private boolean lastCommandValidity = true;
	/**
	 * Filled when a two-line response whose second line contains "SC=" arrives; getStationId reads
	 * the client ID from it.
	 */
	private TrafficMonitoringStation stationHeaderInformation = null;
	
	/**
	 * connected() needs this as well as carrier detect and CTS.
	 */
	private boolean receivedConnectionString = false;
	
	public CulwayLogger(){
		crdproc = new CRDProcessor();
		// Default detector spacing; callers can change it through getCalibrationFactors.
		crdproc.getFactors().setDetectorSpacing(10.0);
	}
	
	public void setReceiver(VehicleFilter value){
		vehicleReceiver = value;
	}
	
	protected static TrafficLoggerInfo newInfo(){
		return new TrafficLoggerInfo("Culway", "Wellalin and NTRO", "1");
	}

	@Override
	public TrafficLoggerInfo getInfo(){
		TrafficLoggerInfo result = newInfo();
		result.setSupportedOperations(true, true);
		result.supports_getLoggerStatus = true;
		return result;
	}

	@Override
	protected void doConnect() throws TrafficLoggerConnectionException {
		// With an IP address nothing is opened here; only the serial path is handled.
		if (!details.isIPAddress()){
			// open com port
			try{
				openCommPort(details.commPort, details.baudRate);
			}catch (Exception ex){
				throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.SERIALPORT_NOT_AVAILABLE,  details, ex);
			}
			
			// dialup detector
			if (details.phoneNumber != null){
				try {	
					dialStation(details.phoneNumber, details.maxWaitTimeMSecs);
				} catch (Exception ex) {
					throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.MODEM_PROBLEM, details, ex);
				}
			}
		}
	}
	
	
	private void openCommPort(String commPortName, int baudRate) throws Exception{
		// Registers this object as the data-available listener, so arriving bytes trigger
		// serialEvent.
		serialPort = WrapperFactory.newCommSerialPort(commPortName, "culway1", this, null);
		serialPort.setBits_7_1_EVEN(baudRate);
		in = serialPort.getInputStream();
		out = serialPort.newPrintWriter();
	}
	
	public CulwayCalibrationFactors getCalibrationFactors(){
		return crdproc.getFactors();
	}
	
	/**
	 * After the dial command it sleeps a fixed 120 s and only then starts the waitFor timer,
	 * polling connected() every 2 s; with waitFor 60000 it gives up about 180 s after dialling.
	 */
	private void dialStation(String phoneNumber, long waitFor) throws Exception{
		this.send("+ATDT" + phoneNumber, 1);
		// give the modem two minutes to dial
		Thread.sleep(120000);
		long start = System.currentTimeMillis();
		while (!connected()){
			Thread.sleep(2000);
			if ((System.currentTimeMillis() - start) > waitFor){
				throw new Exception("Cannot connect to " + phoneNumber);
			}
		}
		
		Thread.sleep(2000);
	}
	
	private void hangup() throws Exception{
		// println adds a line end after the escape sequence.
		this.send("+++", 1);
	}
	
	@Override
	public void disconnect() throws Exception {
		// The logger is told to stop DDL output, log off and hang up only when still connected,
		// with 2 s gaps; the port is closed and the fields cleared in the finally blocks even if a
		// command throws.
		try{
			if (connected()){
				ddl(false);
				Thread.sleep(2000);
				logoff();
				Thread.sleep(2000);
				hangup();
			}
		}finally{
			try{
				if (serialPort != null) serialPort.close();
			}finally{
				serialPort = null;
				out = null;
			}
		}
	}
	
	@Override
	public boolean connected() {
		if (serialPort != null){
			return ((serialPort.isCD()) && (serialPort.isCTS()) && receivedConnectionString);
		}
		return false;
	}
	
	@Override
	public void serialEvent() {
		try{
			// Drains every byte available in this event; any exception ends the pass and is only
			// logged.
			while (in.available() > 0){
				int culwayChar = in.read();
				ArrayList<String> response = interpreter.addData(culwayChar,  (debugging) ? System.out : null);
				if (response != null){
					// already got the full response
					interpretAndSendResponse(response);
					
				}else{
					// could be half done
					response = interpreter.peekResponse();
					// Lines are added by the listener only when non-empty, so charAt(0) below has
					// a character to read.
					if (response.size() > 0){
						String lastLine = response.get(response.size() - 1).toString();
						
						// The partial list is not cleared here, so these lines are interpreted
						// again when the response ends.
						if (lastLine.indexOf("CONNECT") > -1){
							interpretAndSendResponse(response);
						}else if (lastLine.charAt(0) == '$'){
							// Cleared first so this record is not interpreted again, at the next
							// byte or when the response ends, even when it does not decode.
							interpreter.forceClear();
							// potential vehicle
							CRDVehicleRec rec = new CRDVehicleRec(lastLine);
							Vehicle vehicle = crdproc.process(rec, lastTally);
							sendVehicle(vehicle);
						}else if (lastLine.charAt(0) == '*'){
							// A '*' line such as an invalid-command report is acted on at once and
							// then dropped.
							interpretAndSendResponse(response);
							interpreter.forceClear();
						}
					}
				} 
			}
		}catch (Exception ex){
			debug(ex);
		}
	}
	
	/**
	 * A SimpleCulwayCommand result or a null is ignored here; the simple command's waiting loop
	 * reads its own state.
	 */
	private void interpretAndSendResponse(ArrayList<String> response) throws Exception{
		Object interpretedObject = interpretResponse(response);
		if (interpretedObject != null){
			if (interpretedObject instanceof Vehicle){
				sendVehicle((Vehicle)interpretedObject);
			}else if (interpretedObject instanceof TrafficMonitoringStation){
				// station header
				stationHeaderInformation = (TrafficMonitoringStation)interpretedObject;
			}else if (interpretedObject instanceof Exception){
				lastCommandValidity = false;
			}
		}
	}
	
	private void sendVehicle(Vehicle veh) throws Exception{
		// Vehicles are dropped when no receiver has been set.
		if (vehicleReceiver != null) vehicleReceiver.consume(veh);
	}
	
	/*
	 * Creates an interpreted object from the CRD response; may be null if cannot detect a valid object
	 */
	private Object interpretResponse(ArrayList<String> response) throws Exception{
		if (response.size() == 0) return null;
		if (debugging){
			debug(">>>>>>>>>>>>>>>>");
			for (int i = 0;i < response.size(); i++){
				String result = response.get(i).toString();
				debug(result);
			}
			debug("<<<<<<<<<<<<<<<<");
		}
		// Non-empty because the listener stores no empty lines.
		String firstLine = response.get(0).toString();

		if (firstLine.charAt(0) == '%'){
			// DDL
			return this.parseDDL(response);
		}else if (firstLine.indexOf("** INVALID COMMAND") > -1){
			// the last command was rejected; reported so that send() can retry
			return new Exception("** INVALID COMMAND");
		}else if (response.toString().indexOf("CONNECT") > -1){
			// occurs when the culways modem dials/answers dial up....
			receivedConnectionString = true;
		}
		
		if (lastSimpleCommand != null){
			if (lastSimpleCommand.isValidReponse(firstLine)){
				lastSimpleCommand.parse(firstLine);
				return lastSimpleCommand;
			}
		}
		
		// Station header?
		if (response.size() == 2){
			String possibleHeaderLine = response.get(1).toString();
			if (possibleHeaderLine.indexOf("SC=") > -1){
				CRDCommentRec rec = new CRDCommentRec();
				rec.setLine(possibleHeaderLine);
				return rec.toStation();
			}
		}
		
		// Let the calling subroutine do the work....
		return null;
	}
	
	public void setDebug(boolean value){
		debugging = value;
	}
	

	/**
	 * With numberofAttempts 3, the command goes out at most three times, about 3 s apart; the
	 * final attempt does not wait, and a rejection is never thrown to the caller.
	 */
	public void send(String cmd, int numberofAttempts) throws Exception{
		lastCommandValidity = true;
		if (debugging) debug("SENDING: " + cmd);
		out.println(cmd);
		out.flush();
		if (numberofAttempts > 1){
			Thread.sleep(3000);// wait for a possible 'invalid command' response
			if (!lastCommandValidity){
				// try again
				debug(" INVALID: " + cmd);
				send(cmd, numberofAttempts - 1);
			}
		}
	}
	
	@Override
	public LoggerStatus getLoggerStatus() throws Exception{
		// Station ID comes from a HEAD exchange and memory from a MemFree simple command; serial
		// number and firmware are left null and units are fixed to metric.
		LoggerStatus result = new LoggerStatus();
		result.stationId = getStationId(); 
		result.serialNumber = null; 
		result.firmwareVersion = null; 
		result.engineeringUnits = EnumLoggerUnits.METRIC; 
		result.currentTime = getDateTime();
		result.availableMemory = getMemory();
		return result;
	}
	
	public String getStationId() throws Exception{
		// Up to three HEAD exchanges of about 8 s each are made while no header is cached; the
		// cached header is reused on later calls.
		if (stationHeaderInformation == null){
			this.updateHeaderInfo();
		}
		if (stationHeaderInformation == null){
			updateHeaderInfo();
		}
		if (stationHeaderInformation == null){
			updateHeaderInfo();
		}
		if (stationHeaderInformation != null) {
			return stationHeaderInformation.getClientID(); 
		}else{
			return null;
		}
	}
	
	private void updateHeaderInfo() throws Exception{
		// On timeout or failure the previous header is restored, so a failed refresh never loses a
		// known station.
		TrafficMonitoringStation oldStation = stationHeaderInformation;
		stationHeaderInformation = null;
		try{
			head();
			long startWait = System.currentTimeMillis();
			// Polls once a second for the header that serialEvent stores; it stops after about 8
			// s.
			while (stationHeaderInformation == null){
				if ((System.currentTimeMillis() - startWait) < 8000){
					Thread.sleep(1000);
				}else{
					break;
				}
			}
			if (stationHeaderInformation == null){
				stationHeaderInformation = oldStation;
			}
		}catch (Exception ex){
			stationHeaderInformation = oldStation;
			throw ex;
		}
	}
	
	/*
	 *  Commands available from the telnet console
	 */
	
	public void head() throws Exception{
		send("HEAD", 1);
	}
	
	public java.util.Date getDate() throws Exception{
		send("DATE", 1);
		return null;
	}
	
	public java.util.Date getTime() throws Exception{
		send("TIME", 1);
		return null;
	}
	
	public void auto() throws Exception{
		send("AUTO", 1);
	}
	
	public void getStatus() throws Exception{
		send("STS", 1);
	}
	
	/**
	 * Blocks until the command reports responseReturned, polling each second, and throws "timeout"
	 * once getMaxWaitTime is exceeded; the finally clears lastSimpleCommand so later responses are
	 * not matched to it.
	 */
	private void execSimple(SimpleCulwayCommand command) throws Exception{
		lastSimpleCommand = command;
		try{
			send(command.getCommand(), 1);
			
			long startTime = System.currentTimeMillis();
			while (!command.responseReturned()){
				if ((System.currentTimeMillis() - startTime) > command.getMaxWaitTime()){
					throw new Exception("timeout");
				}
				Thread.sleep(1000);
			}
		}finally{
			lastSimpleCommand = null;
		}
	}
	
	public void console() throws Exception{
		send("CONSL", 1);
	}
	
	public void echo(boolean value) throws Exception{
		send("ECHO " + ((value) ? "on" : "off"), 3);
	}
	
	public void logon() throws Exception{
		send("LOGON S2", 3);
	}
	
	public void logoff() throws Exception{
		send("LOGOFF S2", 3);
	}
	
	public void run(boolean on) throws Exception{
		send("RUN " + ((on) ? "on" : "off"), 3);
	}
	
	public void ddl(boolean on) throws Exception{
		send("DDL " + ((on) ? "on" : "off"), 3);
	}
	
	public void pwr(boolean on) throws Exception{
		send("PWR " + ((on) ? "on" : "off"), 3);
	}
	
	public void car(int spacingMM) throws Exception{
		send("CAR " + spacingMM, 3);
	}
	
	public void sth(int strainThreshold) throws Exception{
		send("STH " + strainThreshold, 3);
	}
	
	public void extra(boolean on) throws Exception{
		send("EXTRA " + ((on) ? "on" : "off"), 3);
	}
	
	/**
	 * Line order depends on the header: S1 and S2 time lines appear only when those counts are
	 * positive, an optional ',' line precedes the quiescent line, then S2 strain lines, then the
	 * message; with S1=0 and S2=2 that is six lines. Too few lines throw
	 * IndexOutOfBoundsException, which serialEvent logs.
	 */
	private Vehicle parseDDL(ArrayList<String> lines) throws Exception{
		// % 2384 0435 . . .
		int lineNum = 0;
		
		CulwayDDLRec ddlRec = new CulwayDDLRec();
		ddlRec.addHeaderLine(lines.get(lineNum++).toString());
		if (ddlRec.S1 > 0) ddlRec.addS1Times(lines.get(lineNum++).toString());
		if (ddlRec.S2 > 0) ddlRec.addS2Times(lines.get(lineNum++).toString());
		
		// Q Q Q
		String nextLine = lines.get(lineNum++).toString();
		
		if (nextLine.charAt(0) == ','){
			ddlRec.addLine4(nextLine);
			ddlRec.addQuiescent(lines.get(lineNum++).toString());
		}else{
			ddlRec.addQuiescent(nextLine);
		}
		
		// 071 , 112, 010; ...
		for (int i = 0; i < ddlRec.S2; i++){
			ddlRec.addStrainLine(lines.get(lineNum++).toString(), i);
		}
		
		// S1 < >< > NNCHVL
		//+------+-----+-----+-+-+
		//|  25	|  23	|  23	|5|2|		
		nextLine = lines.get(lineNum++).toString();
		ddlRec.addMessage(nextLine);
		
		// A clean record goes through the normal CRD decoding; otherwise DDLInterpreter tries to
		// recover a vehicle from the raw data.
		if (ddlRec.noError){
			CRDVehicleRec crd = new CRDVehicleRec(ddlRec.message);
			return crdproc.process(crd, new WimnetTally());
		}else{
			DDLInterpreter ddlinterpreter = new DDLInterpreter(0, 0, crdproc.getFactors());
			ddlinterpreter.set(ddlRec);
			return ddlinterpreter.rescueVehicle(0, 0);
		}
	}
	
	@Override
	public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception{
		// rewind and list...
		send("MRWND", 3);
		// The returned descriptor is built from the station ID alone, without reading the listing
		// response.
		send("MLIST S2", 3);
		CulwayLoggerRawDataFile f = new CulwayLoggerRawDataFile(details.clientStationId);
		return new TrafficLoggerDataFile[]{f};
	}

	@Override
	public void getExtendedCommandHelp(List<CommandHelpItem> ps) throws Exception{
		printHelp(null);
	}

	public long getDateTime() throws Exception{
		return 0;
	}
	
	public long getMemory() throws Exception{
		// freeB is read only after execSimple returns, which requires the response to have been
		// parsed or a timeout to have been thrown.
		MemFree m = new MemFree();
		this.execSimple(m);
		return m.freeB;
	}

	@Override
	protected void doRetrieveData(TrafficLoggerDataFile dataFile, File[] storage, String downloadFormat,  boolean deleteAfterDownload, ProgressMeter meter) throws Exception {
		// Retrieval is not offered by this logger and always fails through
		// throwMethodNotAvailable.
		throwMethodNotAvailable("retrieveData");	
	}
	
	public void printHelp(PrintStream pw) throws Exception {
		send("HELP", 1);
	}
}
