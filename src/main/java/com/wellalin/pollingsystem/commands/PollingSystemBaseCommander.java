/*
 * Runs the polling system's interactive console: the static run method builds one commander from
 * the configuration, picks a human-readable or XML output console, registers a shutdown hook and
 * starts the real-time watchdog thread before entering the console loop. Each registered command
 * gets this commander and the shared output console, and uses it to open, select, look up and drop
 * interactive station connections. Interactive connections live in a list plus an upper-cased id
 * index that the synchronized methods keep in step. The nested watchdog separately owns real-time
 * connections, restarting any whose logger stops until the kill switch trips or the hook stops
 * everything.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.DeviceInteractiveConnection;
import com.wellalin.pollingsystem.DeviceRealtimeConnection;
import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.KillSwitch;
import com.wellalin.pollingsystem.RealTimeTrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerFactory;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfig;
import com.wellalin.pollingsystem.VERSION;
import com.vaultagemedia.apputils.ConsoleApplication;
import com.vaultagemedia.apputils.ConsoleApplicationInfo;
import com.vaultagemedia.apputils.ConsoleCommand;
import com.vaultagemedia.io.XMLWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Session state (selected station, user, security manager) is written only by run and the setters,
 * so a commander is usable only after run has filled these fields.
 */
public class PollingSystemBaseCommander extends ConsoleApplication {
	//------------------------------                                               -----------------------------//
	//                                      interactive connections                                           //
	//------------------------------                                               -----------------------------//
	private ArrayList<DeviceInteractiveConnection> currentInteractiveConnections = new ArrayList<DeviceInteractiveConnection>();
	private HashMap<String,DeviceInteractiveConnection> currentInteractiveConnections_Index = new HashMap<String,DeviceInteractiveConnection>();

	// real time connections
	public final RealTimeWatchDog realTime = new RealTimeWatchDog(this);
	
	//------------------------------                                               -----------------------------//
	//                          privatly managed for main entry point usage                                   //
	//------------------------------                                               -----------------------------//

	private PollingSystemConsoleCommand.PollingSystemOutputConsole out;
	private TrafficLoggerPollingSystemConfig config;
	private TPSSecurityManager security;
	private User sessionUser;
	private String sessionStationId;
	/**
	 * True selects the human-readable console and a visible prompt; false selects XML output with
	 * the prompt hidden.
	 */
	private boolean outputForHumanOrComputer;
	
	//instances are created only through run
	private PollingSystemBaseCommander() {	
	}

	public static void run(TrafficLoggerPollingSystemConfig config, boolean outputForHumanOrComputer, PrintStream output) throws Exception {
		PollingSystemBaseCommander console = new PollingSystemBaseCommander();
		console.config = config;
		console.outputForHumanOrComputer = outputForHumanOrComputer;
		// Every session starts as the configured default user; no login step replaces it here.
		console.sessionUser = new User(config.defaultUserName);	
		console.security = new TPSSecurityManager();
		// All commands share this single output console, since addCmd passes it to each one during
		// initCommands.
		console.out = outputForHumanOrComputer ? new HumanReadableOutputConsole(output) : new MachineXMLOutputConsole(output);
		// The hook disconnects every interactive logger and stops all real-time loggers when the
		// JVM exits, so stations are released even if the console loop never returns.
		TPSShutdownHook hook = new TPSShutdownHook(console, output);
		Runtime.getRuntime().addShutdownHook(hook);
		// init must come before start: the watchdog loop writes to the error log and polls the
		// kill switch, and both are set only in init.
		console.realTime.init(new File(config.logFolder, "realtime.log"), config.REALTIME_MAIN_THREAD_CYCLE_LENGTH, config.killSwitch, config.debugWatchdog);
		console.realTime.start();
		
		// Passes the fully configured instance to the inherited run with an empty argument list;
		// this call is the only path that creates a commander.
		run(console, outputForHumanOrComputer, new String[0]);
	}

	@Override
	protected void afterInit() {
		super.getConsole().getPrompt().resetStyleLinux("tps", null);
		// Hiding the prompt in machine mode keeps the XML output free of prompt text.
		super.getConsole().getPrompt().setShow(outputForHumanOrComputer);		
	}	
	
	@Override
	public ConsoleApplicationInfo getInfo() {
		ConsoleApplicationInfo info = new ConsoleApplicationInfo();
		info.Product = "Traffic Polling System";
		info.Version = VERSION.TPS_VERSION;
		info.Build = VERSION.TPS_BUILD;
		return info;			
	}

	@Override
	protected List<ConsoleCommand> initCommands(String userName, String operatingSystem) {
		
		//initialise commands here
		
		ArrayList<ConsoleCommand> commandSet = new ArrayList<ConsoleCommand>();
		
		//all basic commands are available
		addCmd(commandSet, new CMD_Connect());
		addCmd(commandSet, new CMD_Disconnect());
		addCmd(commandSet, new CMD_ListStations());
		addCmd(commandSet, new CMD_ValidateEntries());
		
		addCmd(commandSet, new CMD_ScanCOMPorts());
		addCmd(commandSet, new CMD_StationDiagnostics());
				
		
		//polling commands
		addCmd(commandSet, new CMD_GetLoggerSetup());
		addCmd(commandSet, new CMD_SetEngineeringUnits());
		
		//traffic logger commands
		addCmd(commandSet, new CMD_SetTime());
		addCmd(commandSet, new CMD_SetProgrammableAddress());
		addCmd(commandSet, new CMD_GetFile());
		addCmd(commandSet, new CMD_GetFileQuick());
		addCmd(commandSet, new CMD_GetFileList());
		addCmd(commandSet, new CMD_ExtendedCommand());
		addCmd(commandSet, new CMD_Ping());

		//utility commands
		addCmd(commandSet, new CMD_CheckDataFile());
		
		//real time commands
		addCmd(commandSet, new CMD_RealtimeStart());
		addCmd(commandSet, new CMD_RealtimeStop());
		addCmd(commandSet, new CMD_RealtimeStats());
	
		
		return commandSet;
	}
	
	//------------------------------                                               -----------------------------//
	//                                  access utilities for resources                                        //
	//------------------------------                                               -----------------------------//
	
	/**
	 * Access the Configuration Data Current in Use by the console
	 */
	public TrafficLoggerPollingSystemConfig getConfig() {
		return this.config;
	}

	/**
	 * Does the current session contain a connection to the specified station
	 * @param stationId
	 */
	public synchronized boolean containsConnection(String stationId) {
		// The lookup goes through getConnection, so the station id matches regardless of case.
		DeviceInteractiveConnection con =  getConnection(stationId);
		return con != null;
	}

	/**
	 * Does the resource such as a file contained within the traffic station nominated is locked
	 * @param lockId
	 */
	public synchronized boolean resourceIsLocked(String lockId) {
		// Asks each open connection's entry whether it holds the lock; with no connections the
		// answer is false.
		for (DeviceInteractiveConnection c : currentInteractiveConnections)
			if (c.getEntry().isLockedTo(lockId))
				return true;
		return false;
	}
	


	/**
	 * Access a connection
	 * @param clientLoggerId
	 */
	public synchronized DeviceInteractiveConnection getConnection(String clientLoggerId) {
		// Ids are upper-cased before lookup, so "st01" and "ST01" find the same connection; a null
		// id yields null.
		return currentInteractiveConnections_Index.get(fixStationIDForUnix(clientLoggerId));
	}
	
	/**
	 * Access a connection
	 * @param index
	 */
	public synchronized DeviceInteractiveConnection getConnection(int index) {
		// Index follows insertion order; an index outside 0..numberOfConnections()-1 throws from
		// the list.
		return currentInteractiveConnections.get(index);
	}

	
	/**
	 * Add a current connection
	 * @param conn
	 */
	public synchronized void  addConnection(DeviceInteractiveConnection conn) {
		currentInteractiveConnections.add(conn);				
		// A second connection with the same upper-cased device id replaces the index entry while
		// the list keeps both.
		currentInteractiveConnections_Index.put(fixStationIDForUnix(conn.getEntry().getDeviceID()), conn);
	}
	
	/**
	 * on special operating systems the strings are case sensitive
	 */
	private String fixStationIDForUnix(String sid)
	{
		// Upper-casing makes the index keys case-insensitive; null passes through unchanged.
		return sid == null ? null : sid.toUpperCase();
	}

	/**
	 * Remove the nominated current connection from the session
	 * @param stationId
	 */
	public synchronized void removeConnection(String stationId) {
		String stationID = fixStationIDForUnix(stationId);
		// For an unknown station the index returns null and removing null from the list changes
		// nothing, so the call is a no-op.
		DeviceInteractiveConnection conn = currentInteractiveConnections_Index.remove(stationID);
		currentInteractiveConnections.remove(conn);
		// Compared ignoring case to match the upper-cased index; clearing the selection also
		// resets the prompt branch to "/".
		if (this.sessionStationId != null && this.sessionStationId.equalsIgnoreCase(stationId))
			this.setStationId(null); //un select this station if currently selected	
	
	}
	/**
	 * The number of connections that are active currently
	 */
	public synchronized int numberOfConnections() {
		return currentInteractiveConnections.size();
	}
	

	
	
	//------------------------------                                             -----------------------------//
	//                                   session utilities                                                   //
	//------------------------------                                             -----------------------------//
	
	/**
	 * Security Manager allows access control based on the current client
	 * @see com.wellalin.pollingsystem.commands.TPSSecurityManager
	 */
	public TPSSecurityManager getSecurityManager() {
		return this.security;
	}
		
	/**
	 * The user of the current session
	 */
	public User getUser() {
		return this.sessionUser;
	}
		
	/**
	 * The current station Id of the session
	 */
	public String getStationId() {
		return this.sessionStationId;
	}	
	
	/**
	 * Get the current station connection
	 * - NULL IF NO STATION CONNECTED
	 */
	public DeviceInteractiveConnection getConnection() {
		// Follows the selected station id; with none selected the null id finds nothing and null
		// is returned.
		return getConnection(this.sessionStationId);
	}	
	
	/**
	 * set the current station Id in the session
	 * @param value
	 */
	public void setStationId(String value) {
		// The prompt branch mirrors the selection, e.g. selecting "ST01" shows "/ST01" and null
		// shows "/".
		this.sessionStationId = value;
		if (this.sessionStationId == null)
			getConsole().getPrompt().setBranch("/");
		else
			getConsole().getPrompt().setBranch("/" + this.sessionStationId);
	}	
	

	
	//------------------------------                                               -----------------------------//
	//                                     internal command utilities                                          //
	//------------------------------                                               -----------------------------//

	private void addCmd(ArrayList<ConsoleCommand> commandSet, PollingSystemConsoleCommand cmd) {
		// Each command is wired to this commander and the shared output console before it is added
		// to the set.
		cmd.init(this,out);
		commandSet.add(cmd);
	}
	
	//------------------------------                                               -----------------------------//
	//                                     Real Time utilities                                                 //
	//------------------------------                                               -----------------------------//
	
	/**
	 * Handles real time stations as a system
	 */
	public static class RealTimeWatchDog extends Thread
	{
		/**
		 * The watchdog reads the current configuration through this commander when it restarts a
		 * device.
		 */
		private final PollingSystemBaseCommander application;
		private RealTimeWatchDog(PollingSystemBaseCommander app) {
			super.setName("RT watchdog");
			application = app;		
		}
		
		private PrintStream errorLog = null;
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		
		private long CYCLE_TIME;
		private KillSwitch ks;
		protected void init(File errLog, long cycleTime, KillSwitch ks, boolean debugWatchdog) throws Exception {
			// Opens the log in append mode, so entries accumulate across runs of the system.
			errorLog = new PrintStream(new FileOutputStream(errLog,true));
			errorLog("TPS Real time watchdog Build 322", null, "started");
			this.CYCLE_TIME = cycleTime;
			this.ks = ks;
			this.debug = debugWatchdog;
		}
		
		private void errorLog(String state, String stationID, Object event) {
			// Each entry is one comma-separated line: formatted time, state, station id (empty
			// when null), then the event; a Throwable event also gets its stack trace written
			// after the line.
			String debugLine =  sdf.format(System.currentTimeMillis()) + "," + state + "," + (stationID != null ? stationID:"") + "," + event;
			if (this.debug)
				System.out.println(debugLine);
			errorLog.println(debugLine);
			if (event != null && event instanceof Throwable) {
				Throwable e = (Throwable) event;
				e.printStackTrace(errorLog);
			}
			// Flushing after each entry keeps the file current even if the process dies.
			errorLog.flush();			
		}
		
		//device management
		private ArrayList<DeviceRealtimeConnection> currentConnections = new ArrayList<DeviceRealtimeConnection>();
		/**
		 * Case-insensitive index kept alongside the list; both are changed together inside
		 * synchronized methods.
		 */
		private TreeMap<String, DeviceRealtimeConnection> currentConnections_Index = new TreeMap<String, DeviceRealtimeConnection>(String.CASE_INSENSITIVE_ORDER);
		public void stopConnection(String stationId) throws Exception {
			DeviceRealtimeConnection rtc = getConnection(stationId);
			// An unknown station gives a null connection, which stopAndRemoveConnection ignores.
			stopAndRemoveConnection(rtc);
		}
		private synchronized void stopAndRemoveConnection(DeviceRealtimeConnection rtc) throws Exception {
			if (rtc == null)
				return;
			try {
				// The connection is removed in the finally block, so it leaves both collections
				// even when stop throws.
				rtc.getLogger().stop();
			}
			finally {
				DeviceRealtimeConnection conn = currentConnections_Index.remove(rtc.getStationID());
				currentConnections.remove(conn);
			};						
		}
		

		public synchronized boolean containsConnection(String stationId) {
			// Real-time connections are keyed by the device id, ignoring case, as the device list
			// looks it up.
			return currentConnections_Index.containsKey(stationId);
		}
		public synchronized DeviceRealtimeConnection getConnection(String stationId) {
			return currentConnections_Index.get(stationId);
		}
		
		public Iterable<String> getStations()
		{
			// Keys come back in case-insensitive sorted order.
			return currentConnections_Index.keySet();
		}

		
		//---------- map real time responses to the console -------//
		private static class RealTimeResponseHandlerImpl implements RealTimeTrafficLogger.RealTimeResponseHandler {
			private final PrintStream out;
			public RealTimeResponseHandlerImpl(PrintStream ps)
			{
				this.out = ps;
			}
			@Override
			public void println(String value) {
				// A null stream, used when debug printing is off, silently drops the logger's
				// responses.
				if (out != null)
					out.println(value);
			}
			
		}
		private long connectionID = 0;
		
		public synchronized void startConnection(TrafficLoggerPollingEntry entry, String newStationId, boolean printDebug) throws Exception {
			// A station already running is left untouched, so repeated starts are harmless.
			if (containsConnection(newStationId))
				return;
			
			RealTimeTrafficLogger logger = TrafficLoggerFactory.newRTTrafficLogger(entry.deviceFormat);
			RealTimeResponseHandlerImpl handler = new RealTimeResponseHandlerImpl(printDebug ? System.out : null);
			try {
				// Each start attempt takes the next id, failed attempts included: the first gets
				// 0, the second 1.
				logger.start(connectionID++, entry.getConnectionDetails(), handler);
			}
			catch (Exception ex) {
				// On a failed start the error is logged, the logger is stopped on a best-effort
				// basis and the exception rethrown; the connection is never registered.
				errorLog("Error Starting", newStationId, ex);
				try {
					logger.stop();
				}
				catch (Exception e) {}
				throw ex;
			}
			DeviceRealtimeConnection conn = new DeviceRealtimeConnection(logger, entry, printDebug);
			currentConnections.add(conn);				
			currentConnections_Index.put(conn.getStationID(), conn);			
		}
		
		public void stopAll(PrintStream ps, boolean flag) {
			// Clearing this flag makes the watchdog loop exit at its next check, so stopped
			// devices are not restarted.
			continueWatching  = false;
			for (DeviceRealtimeConnection dev : currentConnections)
				try {
					// A device that fails to stop is logged and the rest are still stopped before
					// both collections are cleared.
					dev.getLogger().stop();
				}
				catch (Exception e) {
					errorLog("Stopping device", dev.getStationID(), e);
				}
			currentConnections.clear();
			currentConnections_Index.clear();
		}
		
		//------------------------------                                             -----------------------------//
		//                                   watchdog process                                                    //
		//------------------------------                                             -----------------------------//

		private boolean debug = false;

		//RUN PROPERTIES
		public boolean continueWatching = true;
		/**
		 * Devices found stopped wait here, keyed by station id, until a restart succeeds; failed
		 * restarts stay for the next cycle.
		 */
		private HashMap<String,DeviceRealtimeConnection> restartList = new HashMap<String,DeviceRealtimeConnection>();
		
		@Override
		public void run() {
			while (continueWatching) {


				// Stopped connections are gathered first and removed afterwards. The check walks a
				// copy, as the console may start connections while a device is being asked.
				List<DeviceRealtimeConnection> killList = new ArrayList<DeviceRealtimeConnection>();
				// Iterating over a copy lets connections change during the check.
				for (DeviceRealtimeConnection rtc : new ArrayList<DeviceRealtimeConnection>(currentConnections)) {
					if (!rtc.getLogger().running(true)) {
						killList.add(rtc);	
					}
				}
				for (DeviceRealtimeConnection rtc : killList) {
					try {
						// Removing the dead connection first lets the later startConnection pass
						// its duplicate check.
						stopAndRemoveConnection(rtc);
					}
					catch (Exception ex) {
						errorLog("Cannot stop properly", rtc.getStationID(), ex);
					}
					restartList.put(rtc.getStationID(), rtc);
				}	


				if (killList.size() > 0) {
					try {
						// After any device is dropped the loop waits 5 seconds before restarting,
						// on top of the normal cycle wait.
						sleep(5000); //sleep for 5 seconds after stopping all devices
					}
					catch (InterruptedException e) {
						continueWatching = false;
					}
				}
			

				//----------------------- restart devices ----------------------//

				ArrayList<String> revivedList = new ArrayList<String>();
				for (DeviceRealtimeConnection rtc : restartList.values()) {
					try {
						errorLog("Restarting", rtc.getStationID(), null);
						//look up the entry again from the current configuration
						TrafficLoggerPollingEntry entry = application.getConfig().getDeviceConfiguration().getByDeviceID(rtc._getEntry().getConnectionDetails().deviceID);
						startConnection(entry, rtc.getStationID(), rtc.printDebug);
						revivedList.add(rtc.getStationID());					
					}
					catch (Exception ex) {
						errorLog("Cannot restart", rtc.getStationID(), ex);					
					}
				}
				// Revived ids are removed after the loop, as removing from the map while iterating
				// its values would fail.
				for (String stationID : revivedList)
					restartList.remove(stationID);

				//sleep then check again
				try {				
					// With a cycle of 1000 ms and one device dropped, a pass takes about 6
					// seconds: 5 s pause, restart, then 1 s wait.
					sleep(CYCLE_TIME);
				}
				catch (InterruptedException e) {
					//stop
					continueWatching = false;
				}


				// The kill switch is checked once per cycle, after the sleep, so stopping can lag
				// by up to one cycle.
				if (ks.killSwitchExists(true)) {
					errorLog("Kill switch", null, null);
					continueWatching = false;
				}
		
			}
		}
	}
	
	// ------------                                                                    ----------------- //
	// ------------ Shutdown Hooks for Correct Closing of Connections to the Stations  ----------------- //
	// -----------                                                                     ---------------- //
	
	private static class TPSShutdownHook extends  Thread {
		private PollingSystemBaseCommander app;
		private PrintStream ps;
		public TPSShutdownHook(PollingSystemBaseCommander app, PrintStream ps) {
			this.app = app;
			this.ps = ps;
		}
		
		@Override
		public void run() {
			// Each disconnect failure is printed to the console stream and the remaining
			// connections are still closed.
			for (DeviceInteractiveConnection dev : app.currentInteractiveConnections)
				try {
					dev.getLogger().disconnect();
				} catch (Exception e) {
					e.printStackTrace(ps);
				}
			// Real-time loggers are stopped after the interactive connections.
			app.realTime.stopAll(ps, true);	
		}
	}
	
	// ------------                                                                    ----------------- //
	// ------------        Message Handler for Console Commands to the Outside World   ----------------- //
	// -----------                                                                     ---------------- //
	private static class HumanReadableOutputConsole implements PollingSystemConsoleCommand.PollingSystemOutputConsole {
		private PrintStream out;
		public HumanReadableOutputConsole(PrintStream out) {
			this.out = out;
			sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		}

		@Override
		public synchronized void printDataGroup(String title, String msg, String dataId, Object[] data) {
			if (title != null)
				out.println(title);
			for (int i = 0; i < data.length; i++) {
				// Each element is formatted into the message pattern and printed on its own line,
				// e.g. pattern "Station {0}" with data {"A","B"} prints two lines.
				String result = MessageFormat.format(msg, data[i]);
				out.println(result);				
			}
		}
		
		private boolean lastMessageWasProgress = false;
		private SimpleDateFormat sdf ;
		@Override
		public synchronized void printData(EnumLanguage msg, User user, TrafficLoggerPollingEntry entry, Object param) {
			// A progress line starts with a carriage return instead of a timestamp.
			lastMessageWasProgress = msg == EnumLanguage.SYS_PROGRESS; // overwrite the same line when displaying progress messages
			StringBuilder line = new StringBuilder();
			if (lastMessageWasProgress)			
				line.append('\r');
			else {
				line.append(sdf.format(System.currentTimeMillis()));
				line.append(' ');
			}
			if (entry != null) {
				// With an entry the station id prefixes the message, e.g. "ST01:" before the
				// label.
				line.append(entry.getClientStationId());
				line.append(":");
			}
			line.append(msg.getHumanLanguageLabel(user, param));
			out.println(line.toString());
		}

		@Override
		public synchronized void printOther(String data, User user, Throwable ex) {
			// Constant false, so the stack-trace branch below is never taken.
			final boolean debug = false;
			out.print(sdf.format(System.currentTimeMillis()));
			out.print(' ');
			if (data != null) {
				out.print(data);
			}
			try {
			// The finally block still ends the line when there is no exception, so every call
			// prints exactly one timestamped line.
			if (ex == null)
				return;
			else if (debug)
				ex.printStackTrace();
			else {
				//NICE ERROR MESSAGE BASED ON EXCEPTION TYPE
				if (ex.getClass().getName().endsWith("NoSuchPortException"))
					this.printData(EnumLanguage.SYS_NO_SUCH_COM_PORT, user, null, data); //print exception type
				else {						
					out.print(", ");
					out.print(ex.getMessage());
				}
			}
			}
			finally {
				out.println();
			}
			
			
		}
	}
	
	private static class MachineXMLOutputConsole implements PollingSystemConsoleCommand.PollingSystemOutputConsole {
		private XMLWriter out;
		
		public MachineXMLOutputConsole(PrintStream out) {
			this.out = new XMLWriter(out);
		}

		@Override
		public void printDataGroup(String title, String msg, String dataId, Object[] data) {
			// Title and pattern are ignored here; elements become one tag each, inside a wrapping
			// tag named after dataId plus "-group".
			out.writeOpenTag(dataId + "-group");
			for (int i = 0; i < data.length; i++) 
				out.writeTag(dataId, data[i].toString());
			out.writeCloseTag(dataId + "-group");
			out.flush();
		}

		@Override
		public void printData(EnumLanguage msg, User user, TrafficLoggerPollingEntry entry, Object param) {
			// The tag is named by the message's machine label and holds the parameter as text, so
			// a null parameter is written as "null".
			out.writeTag(msg.getMachineLabel(), (param + "") );
			out.flush();
		}

		@Override
		public void printOther(String data, User user, Throwable ex) {
			// Only exceptions produce output, as their message alone; plain data is dropped in
			// machine mode.
			if (ex == null)
				return;
			else {
				out.println(ex.getMessage());
				out.flush();
			}				
		}
	}
	
}
