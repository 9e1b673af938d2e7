/*
 * Base for every console command: addCmd calls init to bind the commander and the shared output
 * console, and the inherited doPerform then checks that a station is selected when the command
 * needs one, checks permission, and hands over to the subclass's doPerform. Exceptions from a
 * command become console output rather than ending the console. The single exception is an index
 * error, which is rethrown. A socket error on a selected station also disconnects and drops that
 * station. Helpers read optional arguments and switches, and a progress meter reports through the
 * same output console.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.vaultagemedia.apputils.ConsoleCommand;
import com.vaultagemedia.apputils.ProgressMeter;

import java.net.SocketException;

public abstract class PollingSystemConsoleCommand extends ConsoleCommand {
	public interface PollingSystemOutputConsole {
		public void printDataGroup(String title, String msg, String dataId, Object[] data);
		public void printData(EnumLanguage msg, User user, TrafficLoggerPollingEntry entry, Object param);
		public void printOther(String data, User user, Throwable e);
	}
	
	private PollingSystemBaseCommander application;
	private PollingSystemOutputConsole console;
	/**
	 * Must run before the command is performed, since doPerform reads both fields without a null
	 * check.
	 */
	public final void init(PollingSystemBaseCommander app, PollingSystemOutputConsole out) {
		application = app;
		console = out;
	}
	
	@Override
	protected final  void doPerform(String[] params) throws Exception {
		String currentStationId = application.getStationId();
		try {
			
			// Station commands stop here with a not-connected message when no station is selected.
			if (this.requiresStation() && currentStationId == null) 
				EnumLanguage.throwException(EnumLanguage.SYS_MSG_NOT_CONNECTED, null, info.getCommand());
			
			// Permission is checked for the session user, selected station and command name before
			// any command work runs.
			application.getSecurityManager().checkPermission(application.getUser(), currentStationId, this.getInfo().getCommand());
			doPerform(application, console, application.getUser(), params);
		}
		catch (TrafficLoggerConnectionException tlce) {
			// Connection failures print their error description together with the exception.
			console.printOther(tlce.getErrorId().description, null, tlce);
		}		
		catch (ArrayIndexOutOfBoundsException a) {
			throw a;
		}
		catch (SocketException se) {
			//if the current connection is not null and socket error
			//then switch off the connection 
			if (currentStationId != null) {
				// The selected station's logger is disconnected, and the finally block removes the
				// station and reports the disconnection even if disconnect throws.
				TrafficLogger logger = application.getConnection(currentStationId).getLogger();
				try {
					logger.disconnect();
				}
				finally {
					application.removeConnection(currentStationId);
					console.printOther("You have been disconnected", null, se);
				}
			}
			else
				console.printOther(currentStationId, null, se);
		}
		catch (Throwable e) {
			console.printOther(currentStationId, null, e);
		}
				
	}
	
	protected abstract void  doPerform(PollingSystemBaseCommander application, PollingSystemOutputConsole console, User user, String[] params) throws Exception ;
	
	protected abstract boolean requiresStation();
	
	@Override
	protected String commandGroup() {
		return  requiresStation() ? "station" : null;
	}
	
	protected String getParam(String[] args, int index, String defaultValue) {
		// Missing or null arguments fall back to the default, e.g. args {"a"} with index 1 returns
		// the default.
		if (index >= args.length)
			return defaultValue;
		else
			if (args[index] == null)
				return defaultValue;
			else
				return args[index];
	}
	
	protected boolean hasSwitch(String[] args, String _switch) {
		for (int i = 0; i < args.length; i++)
			if (args[i].equalsIgnoreCase(_switch))
				return true;
		return false;
	}
	
	
	public final ConsoleCommandInfo getInfo() {
		info.setGroup(requiresStation() ? "stationcommands" : null);
		return info;
	}
	
	protected ProgressMeter newProgressMeter(User user, TrafficLoggerPollingEntry entry)
	{
		return new ConsoleProgressMeter(console, user, entry);
	}
	
	protected void throwException(EnumLanguage message, User user, Object[] params) throws Exception {
		throw new Exception(message.getHumanLanguageLabel(user, params));
	}
	
	private static class ConsoleProgressMeter implements ProgressMeter {
		private PollingSystemOutputConsole console;
		private User user;
		private long lastUpdatePercent;
		private TrafficLoggerPollingEntry entry;

		public ConsoleProgressMeter(PollingSystemOutputConsole console, User user, TrafficLoggerPollingEntry entry)
		{
			this.console=console;
			this.user=user;
			this.entry=entry;
		}
		
		public void action(String action) {				
			console.printData(EnumLanguage.DEV_PROGRESSINFO, user, entry, action);
		}

		public void error(String message, Exception ex) {
			console.printOther(message, null, ex);
		}

		public void progress(long amount) {
			// Only increases are printed, e.g. 10, 10, 12 prints 10 and 12; since the field starts
			// at 0, an amount of 0 prints nothing.
			if (amount > lastUpdatePercent) {
				lastUpdatePercent = amount;
				console.printData(EnumLanguage.SYS_PROGRESS, user, entry,  amount);
			}				
		}
		
	}
}
