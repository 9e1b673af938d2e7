/*
 * Sets the clock of the current connection's logger, either to the system time when no arguments
 * are given or to a date and time parsed from two arguments. parseDate splits the date on slashes
 * and the time on colons, then builds the instant through TimeUtils.
 */
package com.wellalin.pollingsystem.commands;

import bias.security.User;

import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.traffic.common.TimeUtils;
import com.vaultagemedia.apputils.ConsoleCommand;

public class CMD_SetTime extends PollingSystemConsoleCommand {

	public CMD_SetTime() {
		info = new ConsoleCommand.ConsoleCommandInfo("settime", "Set the time on the current device", new String[] { "settime <>" }, null, new String[] { "Format for date and time is 'yyyy/MM/dd HH:mm:ss'", "If no date is given the time will be set to the current system time", "The -a flag will set the time on all loggers" }, commandGroup());
	}

	protected void doPerform(PollingSystemBaseCommander application , PollingSystemOutputConsole out , User user , String[] params) throws Exception {
		TrafficLogger logger = application.getConnection().getLogger();

		// Only zero or exactly two arguments change the time; any other count returns without
		// touching the logger.
		if (params.length == 0) {
			// No date set time to 'now'
			logger.setDateTime(System.currentTimeMillis());
		} else if (params.length == 2) {
			logger.setDateTime(parseDate(params));
		}
	}

	protected boolean requiresStation() {
		return true;
	}
	
	/**
	 * Accepts either two parts, or three parts where the first is skipped. The date parts are read
	 * as year, month, day and the time parts as hour, minute, second. A non-numeric or missing
	 * part throws from parseInt or from the array index.
	 */
	private long parseDate(String[] params) {
		String[] date = null;
		String[] time = null;
		
		if (params.length == 2) {
			date = params[0].split("/");
			time = params[1].split(":");
		} else if (params.length == 3) {
			date = params[1].split("/");
			time = params[2].split(":");
		}

		int year = Integer.parseInt(date[0]);
		int month = Integer.parseInt(date[1]);
		int day = Integer.parseInt(date[2]);

		int hour = Integer.parseInt(time[0]);
		int min = Integer.parseInt(time[1]);
		int sec = Integer.parseInt(time[2]);

		// Calendar months are zero based, so month 3 from the input is passed as 2. Milliseconds
		// are fixed at 0.
		return TimeUtils.newCalendar(year, month - 1, day, hour, min, sec, 0).getTimeInMillis();
	}
}
