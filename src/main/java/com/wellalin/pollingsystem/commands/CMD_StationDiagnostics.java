/*
 * Prints the status of the current connection's logger. It fetches one LoggerStatus snapshot and
 * prints each field that holds a value as a language-keyed line against the connection's entry,
 * followed by any extra setup entries the status carries. The logger's clock is formatted with
 * formatDateTime before printing.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.DeviceInteractiveConnection;
import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.LoggerStatus;
import com.vaultagemedia.apputils.ConsoleCommand;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CMD_StationDiagnostics extends PollingSystemConsoleCommand {

	public CMD_StationDiagnostics() {
		info = new ConsoleCommand.ConsoleCommandInfo("info", "Get information about the current device", new String[] { "info" }, null, null, commandGroup());
	}
	
	/**
	 * Formats the instant with millisecond precision in the given zone, or in the JVM default zone
	 * when timeZone is null. TimeZone.getTimeZone falls back to GMT for an unknown zone id.
	 */
	private String formatDateTime(String timeZone , long dateTime) {
		TimeZone tz = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		
		if (timeZone == null) {
			tz = TimeZone.getDefault();
		} else {
			tz = TimeZone.getTimeZone(timeZone);
		}
		sdf.setTimeZone(tz);
		return sdf.format(new Date(dateTime));
	}
	
	protected void doPerform(PollingSystemBaseCommander application , PollingSystemOutputConsole out , User user , String[] params) throws Exception {
		DeviceInteractiveConnection conn = application.getConnection();

		// Each field is printed only when it is set. Null strings are skipped, the time is shown
		// only when above 0, and memory is shown when above -1, so 0 bytes still appears.
		LoggerStatus status = conn.getLogger().getLoggerStatus();
		if (status.stationId != null) {
			out.printData(EnumLanguage.DEV_PROGRAMMABLE_ADDRESS , user , conn.getEntry() , status.stationId);
		}
		if (status.firmwareVersion != null) {
			out.printData(EnumLanguage.DEV_FIRMWARE_VERSION , user , conn.getEntry() , status.firmwareVersion);
		}
		if (status.serialNumber != null) {
			out.printData(EnumLanguage.DEV_SERIAL_NUMBER , user , conn.getEntry() , status.serialNumber);
		}
		if (status.currentTime > 0) {
			// The logger time is always shown in GMT, so it is not shifted into the local zone of
			// the machine running the console.
			String loggerTime = formatDateTime("GMT+00:00" , status.currentTime);
			out.printData(EnumLanguage.DEV_GET_TIME , user , conn.getEntry() , loggerTime);
		}
		if (status.availableMemory > -1) {
			out.printData(EnumLanguage.DEV_AVAILABLE_MEMORY , user , conn.getEntry() , status.availableMemory);
		}
		if (status.engineeringUnits != null) {
			out.printData(EnumLanguage.DEV_ENGINEERING_UNITS , user , conn.getEntry() , status.engineeringUnits.toString());
		}
		if (status.otherSetup != null) {
			// Labels are printed in the map's key iteration order, each with its raw value.
			for (EnumLanguage lable : status.otherSetup.keySet()) {
				out.printData(lable , user , conn.getEntry() , status.otherSetup.get(lable));
			}
		}
	}

	protected boolean requiresStation() {
		return true;
	}
}
