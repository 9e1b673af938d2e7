/*
 * Loads logger records from a JSON feature list and sends actions to a remote web endpoint.
 * getLoggers maps each feature's properties to a LoggerRec, converts the qualifying ones into
 * polling entries and adds them to the system config. post sends the client id, action name and
 * JSON payload as form parameters, with the jsonkey header. setPriority and log build on post and
 * discard any exception. getString turns a missing key into null, so the numeric and enum
 * conversions throw on missing keys.
 */
package com.wellalin.pollingsystem;

import com.wellalin.pollingsystem.db.ConvertLoggerRec_To_Entry;
import com.wellalin.pollingsystem.db.EnumAutoPollAction;
import com.wellalin.pollingsystem.db.EnumLoggerStatus;
import com.wellalin.pollingsystem.db.LoggerPriorityEnum;
import com.wellalin.pollingsystem.db.LoggerRec;
import com.vaultagemedia.io.json.SimpleJSONParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PollingSystemJsonConfigParser
{	
	public static void getLoggers(InputStream in, TrafficLoggerPollingSystemConfigFileReader.ClientGroup cg, TrafficLoggerPollingSystemConfig systemConfig, LoggerPriorityEnum priority) throws Exception
	{
		ConvertLoggerRec_To_Entry converter = new ConvertLoggerRec_To_Entry();
		// Expects a top-level "features" list whose items each carry a "properties" map. A missing
		// "features" key gives null and a NullPointerException at loggers.size().
		Map json = SimpleJSONParser.parseObject(in, null);
		List loggers = (List)json.get("features");
		for(int idx=0; idx < loggers.size(); idx++)
		{
			LoggerRec rec = new LoggerRec();
			Map feature = (Map)loggers.get(idx);
			Map properties = (Map)feature.get("properties");
			
			rec.device_id = getString("deviceid", properties);
			rec.device_type = getString("devicetype", properties);
			rec.site_ownerid = getString("stationid", properties);
			// Integer fields must be present and numeric. parseInt(null) throws
			// NumberFormatException, which ends the load, while entries added from earlier
			// features stay in the config.
			rec.pg_id = Integer.parseInt(getString("groupid", properties));
			rec.client_id = cg.clientID;
			// valueOf needs the exact constant name, and a missing key throws.
			rec.setStatus(EnumLoggerStatus.valueOf(getString("devicestatus", properties)));
			// A missing flag becomes false, because parseBoolean(null) is false; any text other
			// than "true", in any case, is false too.
			rec.active = Boolean.parseBoolean(getString("active", properties));
			rec.logger_id = Long.parseLong(getString("loggerid", properties));
			LoggerPriorityEnum loggerPriority = LoggerPriorityEnum.fromID(Integer.parseInt(getString("priority", properties)));
			rec.setPriority(loggerPriority);
			rec.setSerialNumber(getString("serialnumber", properties));
			rec.ip_address = getString("ip_address", properties);
			rec.ip_port_number = Integer.parseInt(getString("ip_port_number", properties));
			rec.phone_number = getString("phone_number", properties);
			rec.setModemUsername(getString("modem_username", properties));
			rec.setModemPassword(getString("modem_password", properties));
			rec.setPollAction(EnumAutoPollAction.fromString(getString("pollaction", properties)));
			rec.setDSName(getString("dsname", properties));
			rec.baudRate = Integer.parseInt(getString("baud_rate", properties));
			rec.resource_lock_id = Integer.parseInt(getString("resource_lock_id", properties));
			rec.comPort = getString("comport", properties);
			rec.number_of_retries = Integer.parseInt(getString("number_of_retries", properties));
			rec.download_folder = getString("download_folder", properties);
			rec.serverpath = getString("server_path", properties);
			rec.timeZone = getString("tz", properties);
			rec.userName = getString("user_name", properties);
			rec.password = getString("password", properties);
			rec.namingconvention = getString("namingconvention", properties);
			rec.setDeleteAfterAutopollDownload(Boolean.parseBoolean(getString("deleteafterautoppolldownload", properties)));
			rec.setFlattenDirectories(Boolean.parseBoolean(getString("flatten", properties)));
			rec.setService(getString("service", properties));
			rec.setRelayServer(getString("relayserverid", properties));
			rec.setSupplyChain(getString("supplychain", properties));
			rec.setBinaryTransferMode(Boolean.parseBoolean(getString("binarytransfer", properties)));
			// Like the status above, this needs the exact PostDestination constant name.
			rec.setPostDestination(LoggerRec.PostDestination.valueOf(getString("setpostdestination", properties)));
			
			// Active loggers that are polled, as from the database. With normal priority every one
			// is added. Otherwise only loggers whose priority is at least the requested ID are added.
			if (rec.active && rec.getPollAction().shouldPoll() && (priority == LoggerPriorityEnum.normal || rec.getPriority() >= priority.ID))
			{
				TrafficLoggerPollingEntry entry = new TrafficLoggerPollingEntry(); 
				// Fills the entry from the record, using the config's offset home, temp home and
				// the inclideClientInOffset flag.
				converter.toEntry(systemConfig.getTPSOffsetHome(), systemConfig.getTPSOffsetTempHome(), systemConfig.inclideClientInOffset(), rec, entry); 
				// Each qualifying feature adds one entry; repeated loggers in the JSON are not
				// filtered here.
				systemConfig.getDeviceConfiguration().addEntry(entry);
			}
		}
	}
	
	public static void setPriority(String client_id, long logger_id, LoggerPriorityEnum priority, TrafficLoggerPollingSystemConfig systemConfig)
	{
		try
		{
			// Errors from encoding or posting are swallowed, so callers get no sign of failure.
			post(client_id, TPSJsonEncoder.TUPIActions.setpriority, TPSJsonEncoder.setPriority(logger_id, priority), systemConfig);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Posts one change or record as the action, under the client id, with the jsonkey header.
	 */
	public static void post(String client_id, TPSJsonEncoder.TUPIActions action, String jsonlog, TrafficLoggerPollingSystemConfig systemConfig) throws Exception
	{
		Properties params = new Properties();
		params.put("clientid", client_id);
		params.put("actionid", action.name());
		params.put("jsonlog", jsonlog);
		HashMap<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("jsonkey", systemConfig.tupiKey);
		systemConfig.webLoader.simplePost(systemConfig.tupiWebAddress, params, headerParams, null, 30, 30);
	}

	
	
	public static void log(String client_id, PollingLogFileEvent event, final TrafficLoggerPollingSystemConfig systemConfig)
	{
		try
		{
			// The event is encoded to JSON in memory and posted as a postlog action. Any
			// exception, from encoding or from posting, is dropped.
			String jsonTxt = null;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try
			{
				TPSJsonEncoder json = new TPSJsonEncoder(stream);
				json.printLogFileEvent(event);
				// The bytes are decoded with the platform default charset.
				jsonTxt = new String(stream.toByteArray());
			}
			finally
			{
				stream.close();
			}
			post(client_id, TPSJsonEncoder.TUPIActions.postlog, jsonTxt, systemConfig);
		}
		catch(Exception e)
		{
		}
	}
	
	private static String getString(String key, Map map)
	{
		try
		{
			// Any non-null value, whether a string, number or boolean, is returned as its toString
			// text. A missing key or a null map throws NullPointerException, which is caught to
			// give null.
			return map.get(key).toString();
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
