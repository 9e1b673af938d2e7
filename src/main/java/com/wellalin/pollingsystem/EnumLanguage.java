/*
 * Catalogue of the polling system's user-facing messages, each carrying a short key, a dotted
 * machine label and English and optional Chinese texts. getHumanLanguageLabel chooses the text
 * from the _language entry in the user's profile and fills {0}-style placeholders with
 * MessageFormat, getMachineLabel returns a language-neutral code, and throwException raises an
 * Exception with the chosen text.
 */
package com.wellalin.pollingsystem;

import bias.security.User;

import java.text.MessageFormat;

public enum EnumLanguage
{
	
	/**
	 * Arguments are scope, kind, short key, English text and Chinese text; only this constant has
	 * a Chinese text.
	 */
	DEV_FIRMWARE_VERSION("device", "get", "firmwareversion", 					"Firmware version: {0}", 											"\u00e5\u203a\u00ba\u00e4\u00bb\u00b6\u00e7\u2030\u02c6\u00e6\u0153\u00ac"),
	DEV_ENGINEERING_UNITS("device", "get", "engunits", 							"Engineering units: {0}", 											null),
	DEV_PROGRAMMABLE_ADDRESS("device", "get", "progadd",						"Station id: {0}",													null),
	DEV_SET_PROGRAMMABLE_ADDRESS("device", "set", "progadd",					"Station id set to: {0}",											null),
	DEV_SERIAL_NUMBER("device", "get", "serialnum",								"Serial number: {0}", 												null),
	DEV_GET_TIME("device", "get", "time", 										"Logger time: {0}",													null),
	DEV_AVAILABLE_MEMORY("device", "get", "memfree", 							"Memory free: {0}", 												null),
	DEV_REMOTE_FILE("device", "get", "remotefile",								"Remote file: {0}", 												null),
	DEV_BATTERY_VOLTAGE("device", "get", "batteryvoltage",						"Battery voltage: {0}",												null),
	DEV_TEMPERATURE("device", "get", "loggertemp",								"Device temperature: {0}",											null),
	DEV_LOGGERCONFIG("device", "get", "getconfiguration", 						"Configuration {0}",												null),
	DEV_LAST_DOWNLOAD("device", "get", "timereset", 							"Last download: {0}",												null),
	DEV_FILES_ON_LOGGER("device", "get", "fileonlogger", 						"Files on logger: {0}",												null),
	DEV_FILES_ON_LOGGER_NOT_DOWNLOADED("device", "get", "fileonloggernotdownloaded","Files on logger not downloaded: {0}", 						null),
	DEV_IS_COLLECTING_DATA("device", "get", "loggeriscollectingdata", 			"Logger is collecting data: {0}",									null),
	DEV_EXTENDEDCOMMAND_RUN("device", "msg", "runextendedcommand", 				"{0}",																null),
	
	DEV_CONFIGINFO("device", "msg", "configinfo", 								"{0}",																null),
	
	DEV_BINNING_INTERVAL("device", "msg", "binninginterval", 												"Binning interval {0}",												null),
	DEV_ENGAGED("device", "err", "connbusy",									"Device is busy",													null),
	DEV_UNSUPPORTED_CONNECTION_TYPE("device", "err", "connunsupp",				"Unsupported connection type: {0}", 								null),
	DEV_BAD_RESPONSE("device", "err", "responsebad",							"Bad response: {0}", 												null),
	DEV_NULL_RESPONSE("device", "err", "responsenull",							"Null response: {0}", 												null),
	DEV_NO_RESPONSE("device", "err", "responsenone",							"No response: {0}", 												null),
	DEV_INVALID_CHECKSUM("device", "err", "invalidcheck", 						"Invalid checksum",													null),
	DEV_TIMEOUT("device", "err", "conntimeout", 								"Connection lost to: {0}",											null),
	DEV_INCORRECT_STATIONID("device", "err", "invalidstationid", 				"Station Id does not match: {0}", 									null),
	/**
	 * Shares the short key progress with SYS_PROGRESS; only the machine labels,
	 * device.msg.progress and system.msg.progress, tell them apart.
	 */
	DEV_PROGRESSINFO("device", "msg", "progress", 								"{0}",																null),
	
	SYS_CONNECTION_SUCCESSFUL("system", "msg", "connsuccess",					"Connection successful",											null),
	SYS_MSG_DOWNLOADED("system", "msg", "downloaded", 							"File downloaded: {0} ({1} seconds, {2} bytes)",					null),
	SYS_MSG_FOUND_DEVICE("system", "msg", "founddevice", 						"Found device {0}", 												null),
	SYS_CONNECTED_TO("system", "msg", "connectedto",							"Connected to: {0}",												null),
	SYS_PROGRESS("system", "msg", "progress", 									"Progress: {0}%",													null),
	SYS_CONNECTION_FAILED("system", "err", "connfailed",						"Connection failed",												null),
	SYS_ENTRY_NOT_REGISTERED("system", "err", "connentrynotreg", 				"Entry not registered: {0}", 										null),
	SYS_MSG_NOT_CONNECTED("system", "err", "notconnected",						"You must be connected to a device to perform this operation: {0}",	null),
	SYS_NO_SUCH_COM_PORT("system", "err", "nosuchport", 						"No such COM Port", 												null),
	SYS_RESOURCE_LOCKED("system", "err", "reslock", 							"Resource is currently locked: {0}",								null),
	SYS_COMPORT_FOUND("system", "msg", "comportfound", 							"Found port: {0} Owner: {1}", 										null),
	SYS_CHECKDATE_FILE("system", "msg", "checkdatefile", 						"{0} files found for date {1}", 									null),
	SYS_NO_FILENAME("system", "err", "nofilenameconv", 							"No filename convention defined for {0}", 							null),
	;
	
	private final String message;
	private final String machine;
	private final String EN;
	private final String CH;
	
	EnumLanguage(String base, String type, String message, String english, String chinese)
	{
		this.message = message;
		// For example, DEV_GET_TIME gets the machine label device.get.time.
		this.machine = buildMachineMessage(base, type, message);
		
		EN = english != null ? english : "";
		// A null Chinese text becomes empty, which the zh branch below treats as having no
		// translation.
		CH = chinese != null ? chinese : "";
	}
	
	private String buildMachineMessage(String base, String type, String message)
	{
		return base + MachineReadableVariables.SEPARATOR + type + MachineReadableVariables.SEPARATOR + message;
	}
	
	/**
	 * Only the short key, which is not unique across constants, so getMachineLabel is the distinct
	 * code.
	 */
	public String getMessage()
	{
		return this.message;
	}
	
	public String getHumanLanguageLabel(User user, Object param)
	{
		// A null param means no arguments, so the label is returned without MessageFormat
		// processing.
		if(param == null)
		{
			return getHumanLanguageLabel(user);
		}
		
		// An Object[] passed as a single Object is spread into the argument list, while any other
		// value fills {0} alone.
		if(param instanceof Object[])
		{
			return getHumanLanguageLabel(user, (Object[])param);
		}
		return getHumanLanguageLabel(user, new Object[]{param});
	}
	
	public String getHumanLanguageLabel(User user, Object[] params)
	{
		if(params == null)
		{
			return getHumanLanguageLabel(user);
		}
		// MessageFormat fills the placeholders by index, so SYS_MSG_DOWNLOADED with a.gcf, 12 and
		// 512 gives File downloaded: a.gcf (12 seconds, 512 bytes); an apostrophe added to a label
		// would be read as quoting.
		return MessageFormat.format(getHumanLanguageLabel(user), params);
	}
	
	private String getHumanLanguageLabel(User user)
	{
		// A null user, or a profile with no _language entry, gets English.
		if(user != null)
		{
			String lang = (String)user.getProfile().get("_language");
			if(lang != null)
			{
				// Language codes are matched ignoring case, so EN and En also pick English.
				if(lang.equalsIgnoreCase("en"))
				{
					return EN;
				}
				else if(lang.equalsIgnoreCase("zh") && !CH.equals(""))
				{
					return CH;
				}
				else
				{
					// Any other language, including zh for a constant without Chinese text, gets
					// this fixed string rather than English.
					return "Translation Required";
				}
			}
		}
		return EN;
	}
	
	public String getMachineLabel()
	{
		return machine;
	}
	
	static class MachineReadableVariables
	{
		/**
		 * Joins scope, kind and key in buildMachineMessage; the other constants name the scopes
		 * and kinds the catalogue uses.
		 */
		public static final String SEPARATOR = ".";
		
		public static final String SYSTEM = "system";
		public static final String DEVICE = "device";
		
		public static final String ERROR = "err";
		public static final String MESSAGE = "msg";
		
		public static final String GET = "get";
		public static final String SET = "set";
	}
	
	/**
	 * Always throws; the message is the user's language label filled with param as in
	 * getHumanLanguageLabel.
	 */
	public static final void throwException(EnumLanguage msg, User user, Object param) throws Exception
	{
		throw new Exception(msg.getHumanLanguageLabel(user, param));
	}
	

}
