/*
 * Builds a TrafficLoggerPollingSystemConfig from a properties file whose keys all start with
 * "pollingsystem.". The two-argument read fills settings, folders, proxy, COM modems, observers
 * and database details, using defaults for missing keys. The three-argument read calls it first,
 * because every loader needs the fields it sets (rawConfig, folders, poll flags, db settings). It
 * then fills the device configuration from the database, text files or web service named by
 * "connectionstore", and last attaches matcher operands and rules to loggers already loaded. Each
 * loader keeps only entries that pass the poll, connection-type and priority checks.
 */
package com.wellalin.pollingsystem;

import com.wellalin.pollingsystem.db.ConvertLoggerRec_To_Entry;
import com.wellalin.pollingsystem.db.LoggerPriorityEnum;
import com.wellalin.pollingsystem.db.LoggerRec;
import com.wellalin.pollingsystem.db.PsLoggersSearchKey;
import com.wellalin.pollingsystem.db.TPSPollingDB;
import com.wellalin.pollingsystem.email.EmailConnectionDetails;
import com.vaultagemedia.apputils.filematcher.Operand;
import com.vaultagemedia.apputils.filematcher.Rule;
import com.vaultagemedia.apputils.jdbc.JdbcManager;
import com.vaultagemedia.io.ProxyConfiguration;
import com.vaultagemedia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

public final class TrafficLoggerPollingSystemConfigFileReader {

	/**
	 * Every key is this prefix plus a suffix; for example the client ID is read from
	 * "pollingsystem.clientid".
	 */
	public static final String POLLING_CONFIG_OFFSET = "pollingsystem.";

	public TrafficLoggerPollingSystemConfigFileReader(){
		
	}
	
	/**
	 * Unlike the two-argument read, this also loads the loggers to poll.
	 */
	public TrafficLoggerPollingSystemConfig read(File homeDir, File configFile,
			LoggerPriorityEnum priority) throws Exception {
		TrafficLoggerPollingSystemConfig systemConfig = read(homeDir,
				configFile);
		switch (systemConfig.configType) {
		case DB:
			loadConfigFromDB(systemConfig, priority);
			break;
		case FILE:
			loadConfigFromTextFiles(systemConfig, priority);
			break;
		case TUPI_WEB:
			loadConfigFromWeb(systemConfig, priority);
			break;
		default:
			/* no loggers to poll */
			break;
		}
		
		//Load the matcher rules, if configured.
		try{
		// Matcher data is attached to loggers looked up by device ID, so this must run after the
		// loader. Any failure, including unset matcher paths, is swallowed and leaves the config
		// with no matcher data.
		loadMatcherInfoFromFile(systemConfig, null);
		} catch(Exception e){
			//ignore error
		}
		
		
		return systemConfig;
	}

	/**
	 * Parses settings only and loads no loggers. Bad text in an integer setting throws
	 * NumberFormatException out of this method; only email.threshold is guarded.
	 */
	public TrafficLoggerPollingSystemConfig read(File homeDir, File configFile)
			throws Exception {
		TrafficLoggerPollingSystemConfig systemConfig = new TrafficLoggerPollingSystemConfig();
		Properties c = loadProperties(configFile);
		systemConfig.rawConfig = c;
		
		String tpsoffsethome = c.getProperty(POLLING_CONFIG_OFFSET + "tpsoffsethome");
		if(tpsoffsethome != null){
			systemConfig.setTPSOffsetHome(tpsoffsethome);
			// The client flag is read only when an offset home is given, and defaults to true.
			systemConfig.setInclideClientInOffset(Boolean.parseBoolean(c.getProperty(POLLING_CONFIG_OFFSET + "tpsoffsethomeuseclient", "true")));
		}
		
		String tpsoffsethome_temp = c.getProperty(POLLING_CONFIG_OFFSET + "tpsoffsethome_temp");
		if(tpsoffsethome_temp != null){
			systemConfig.setTPSOffsetTempHome(tpsoffsethome_temp);
		}
		
		systemConfig.clientID = c.getProperty(POLLING_CONFIG_OFFSET + "clientid");
		// getFolder creates the folder. A bare name lands beside the default, so "mylogs" becomes
		// homeDir/mylogs.
		systemConfig.logFolder = getFolder(
				c.getProperty(POLLING_CONFIG_OFFSET + "logfolder", null),
				new File(homeDir, "logs"));
		systemConfig.reportFolder = getFolder(
				c.getProperty(POLLING_CONFIG_OFFSET + "reportsfolder", null),
				new File(homeDir, "reports"));
		systemConfig.statusPrinter = c.getProperty(POLLING_CONFIG_OFFSET + "statusprinter", LoggerStatus.LoggerStatusCSVPrinter.class.getName());
		systemConfig.reportDays = Integer.parseInt(c.getProperty(POLLING_CONFIG_OFFSET + "reportdays", "10"));
		// Zero or negative values fall back to 10 days; non-numeric text has already thrown above.
		if(systemConfig.reportDays < 1){
			systemConfig.reportDays = 10;
		}
		systemConfig.deleteOldReports = Boolean.valueOf(c.getProperty(POLLING_CONFIG_OFFSET + "deleteoldreports", "true"));
				
		systemConfig.defaultDownloadFolder = getFolder(
				c.getProperty(POLLING_CONFIG_OFFSET + "default.downloadfolder",
						null), new File(homeDir, "temp"));
		systemConfig.defaultFilenamePattern = c.getProperty(POLLING_CONFIG_OFFSET
				+ "default.filenamepattern", null);
		systemConfig.defaultTries = Integer.parseInt(c.getProperty(
				POLLING_CONFIG_OFFSET + "default.maxtries", "3"));
		systemConfig.defaultUserName = c.getProperty(POLLING_CONFIG_OFFSET
				+ "default.username", "admin");
		systemConfig.writeToScreen = Boolean.valueOf(c.getProperty(POLLING_CONFIG_OFFSET + "writetoscreen", "true"));
		systemConfig.debugWatchdog = Boolean.valueOf(c.getProperty(POLLING_CONFIG_OFFSET + "debugwatchdog", "false"));
		
		systemConfig.reportFileLinkOffset = c.getProperty(POLLING_CONFIG_OFFSET + "reportfilelinkoffset", null);
		
		systemConfig.numberOfSimultaneousThreads = Integer
				.parseInt(c.getProperty(POLLING_CONFIG_OFFSET
						+ "numberofthreads", "4"));
		systemConfig.groupName = c.getProperty(POLLING_CONFIG_OFFSET
				+ "groupid", null);
		// Bare file names resolve against the config file's folder; for example "st.xml" becomes
		// <configDir>/st.xml.
		systemConfig.files.stationXML = getFile(c.getProperty(
				POLLING_CONFIG_OFFSET + "stations", null), new File(configFile
				.getParentFile(), "stations.xml"));
		systemConfig.files.devicesTXT_Default = getFile(c
				.getProperty(POLLING_CONFIG_OFFSET + "devices", null), new File(
				configFile.getParentFile(), "devices.txt"));
		systemConfig.licenseFile = getFile(
				c.getProperty(POLLING_CONFIG_OFFSET + "licensefile", null),
				new File(configFile.getParentFile(), "license.xml"));
		// The kill switch is only the existence of a file named "killswitch" next to the config
		// file.
		systemConfig.killSwitch = new KillSwitchFile(new File(configFile.getParentFile(), "killswitch"));		

		// Every key under "pollingsystem.trafficserver." maps the rest of the key to a file. Keys
		// such as trafficserver.server also match the prefix, but are kept only if their value
		// names an existing file.
		getOtherFiles(c, POLLING_CONFIG_OFFSET + "trafficserver.",
				configFile.getParentFile(),
				systemConfig.trafficServerConfiguration_Groups);

		systemConfig.pollComm = Boolean.valueOf(c.getProperty(POLLING_CONFIG_OFFSET + "pollcomm", "true"));
		systemConfig.pollTCP_IP = Boolean.valueOf(c.getProperty(POLLING_CONFIG_OFFSET + "polltcpip", "true"));
		systemConfig.postclass = c.getProperty(POLLING_CONFIG_OFFSET + "postclass");
		systemConfig.postrelayclass = c.getProperty(POLLING_CONFIG_OFFSET + "postrelayclass");
		
		systemConfig.geocounts_2.Service = c.getProperty(POLLING_CONFIG_OFFSET + "geocounts.service");
		systemConfig.geocounts_2.Username = c.getProperty(POLLING_CONFIG_OFFSET + "geocounts.user");
		systemConfig.geocounts_2.Password = c.getProperty(POLLING_CONFIG_OFFSET + "geocounts.password");
		systemConfig.geocounts_2.Projectid = c.getProperty(POLLING_CONFIG_OFFSET + "geocounts.projectid");

		systemConfig.trafficServer.Server = c.getProperty(POLLING_CONFIG_OFFSET + "trafficserver.server");
		systemConfig.trafficServer.Username = c.getProperty(POLLING_CONFIG_OFFSET + "trafficserver.user");
		systemConfig.trafficServer.Password = c.getProperty(POLLING_CONFIG_OFFSET + "trafficserver.password");
		
		systemConfig.externalLogFileClass = c.getProperty(POLLING_CONFIG_OFFSET + "externallogclass", "com.wellalin.pollingsystem.db.DBLogger");

		ProxyConfiguration proxy = systemConfig.webLoader.getProxy();
		proxy.hostName = c.getProperty(POLLING_CONFIG_OFFSET + "proxy.hostname");
		proxy.port = Integer.parseInt(c.getProperty(POLLING_CONFIG_OFFSET + "proxy.port", "80"));		
		proxy.userName = c.getProperty(POLLING_CONFIG_OFFSET + "proxy.username");
		proxy.password = c.getProperty(POLLING_CONFIG_OFFSET + "proxy.password");
		// The same proxy settings are copied into the HTTP helper, so both loaders use one proxy.
		systemConfig.httpUtils().proxy.copyFrom(proxy);
		
		/*Now set the system variables for devices that use URL.openConnection()*/
		if(proxy.hostName != null){			
			// These are JVM-wide properties, so they affect every URLConnection in the process.
			// They are set only when a host is given and are never cleared here.
			System.setProperty("http.proxyHost", proxy.hostName);
			System.setProperty("http.proxyPort", Integer.toString(proxy.getPort()));
			System.setProperty("https.proxyHost", proxy.hostName);
			System.setProperty("https.proxyPort", Integer.toString(proxy.getPort()));
		}
		systemConfig.webLoader.setProxy(proxy);
		systemConfig.tupiWebAddress = systemConfig.rawConfig.getProperty(POLLING_CONFIG_OFFSET + "web.address");
		systemConfig.tupiKey = systemConfig.rawConfig.getProperty(POLLING_CONFIG_OFFSET + "web.jsonkey");
		
		systemConfig.emailService = c.getProperty(POLLING_CONFIG_OFFSET + "email.service", null);
		systemConfig.emailConfig = c.getProperty(POLLING_CONFIG_OFFSET + "email.config", null);
		systemConfig.emailTo = c.getProperty(POLLING_CONFIG_OFFSET + "email.to", null);

		systemConfig.assignCOMModemsToLoggersAtStartup = Boolean.parseBoolean(c.getProperty(POLLING_CONFIG_OFFSET + "commodems.autoassign", "false"));
		systemConfig.testCOMModems = Boolean.parseBoolean(c.getProperty(POLLING_CONFIG_OFFSET + "commodems.testmodem", "false"));
		
		// Slots 0 to 19 are scanned independently, so gaps are allowed; for example, commodem.0
		// and commodem.5 are both read and commodem.20 is ignored.
		for (int i = 0; i < 20; i++) {
			String comPort = c.getProperty(POLLING_CONFIG_OFFSET + "commodem." + i + ".comport");
			if (comPort != null) {
				TrafficLoggerPollingSystemConfig.COMModem modem = systemConfig.modems.newModem(comPort);
				// A missing key parses as false.
				modem.useInAutoAssign = Boolean.parseBoolean(c.getProperty(POLLING_CONFIG_OFFSET+ "commodem." + i + ".useinautoassign"));
				modem.modemResource = c.getProperty(POLLING_CONFIG_OFFSET+ "commodem." + i + ".resourcelockid");
			}
		}
		
		try{
			// Unparseable text leaves the field at whatever value it already had.
			systemConfig.emailFailureThreshold = Double.parseDouble(c.getProperty(POLLING_CONFIG_OFFSET + "email.threshold", ".15"));	
		}catch (NumberFormatException ex){
			//ignore error
		}

		// Each "pollingsystem.devices.<group>" key becomes a group file. A group named "email"
		// later selects the email reader instead of CSV.
		getOtherFiles(c, POLLING_CONFIG_OFFSET + "devices.",
				configFile.getParentFile(),
				systemConfig.files.devicesTXT_Groups);


		// valueOf is case-sensitive and throws IllegalArgumentException for a name that is not a
		// constant; a missing key selects DB.
		systemConfig.configType =  TrafficLoggerPollingSystemConfig.ConfigurationType.valueOf(c.getProperty(POLLING_CONFIG_OFFSET + "connectionstore",
				TrafficLoggerPollingSystemConfig.ConfigurationType.DB.name()));
		systemConfig.db.name = c.getProperty(POLLING_CONFIG_OFFSET + "db.name", null);
		systemConfig.db.driver = c.getProperty(POLLING_CONFIG_OFFSET + "db.driver", null);
		systemConfig.db.type = c.getProperty(POLLING_CONFIG_OFFSET + "db.type", null);
		systemConfig.db.address = c.getProperty(POLLING_CONFIG_OFFSET + "db.address", null);
		systemConfig.db.username = c.getProperty(POLLING_CONFIG_OFFSET + "db.username", null);
		systemConfig.db.password = c.getProperty(POLLING_CONFIG_OFFSET + "db.password", null);
	
		//Optional matcher operand and rule files.
		try{
			// A missing operandfile key makes new File(parent, null) throw, so neither path is
			// set. A missing rulefile key leaves only the operand path set.
			systemConfig.matcher.operand = new File(configFile.getParentFile(), c.getProperty(POLLING_CONFIG_OFFSET + "matcher.operandfile")).getAbsolutePath();
			systemConfig.matcher.rule = new File(configFile.getParentFile(), c.getProperty(POLLING_CONFIG_OFFSET + "matcher.rulefile")).getAbsolutePath();
		} catch(Exception e){
			//ignore error
		}
		
		systemConfig.pathToUplinkEXE = c.getProperty(POLLING_CONFIG_OFFSET + "uplink.path", null);
		
		// Per-logger observers come from slots 0 to 19; a slot counts only when its classname key
		// is present.
		for (int i = 0; i < 20; i++) {
			String className = c.getProperty(POLLING_CONFIG_OFFSET + "observer." + i
					+ ".classname");
			if (className != null) {
				TrafficLoggerPollingSystemConfig.TrafficLoggerObserverConfiguration tloConfig = new TrafficLoggerPollingSystemConfig.TrafficLoggerObserverConfiguration(
						className);				
				tloConfig.groupName = c.getProperty(POLLING_CONFIG_OFFSET + "observer." + i
						+ ".pg_id");
				tloConfig.deviceID = c.getProperty(POLLING_CONFIG_OFFSET + "observer." + i
						+ ".device_type");
				tloConfig.initParam = c.getProperty(POLLING_CONFIG_OFFSET + "observer." + i
						+ ".init_param");
				systemConfig.trafficLoggerObservers.add(tloConfig);
			}
		}
		
		// System-wide observers use the separate "observer.system." slots 0 to 19.
		for (int i = 0; i < 20; i++) {
			String className = c.getProperty(POLLING_CONFIG_OFFSET + "observer.system." + i
					+ ".classname");
			if (className != null) {
				TrafficLoggerPollingSystemConfig.TrafficLoggerPollingSystemObserverConfiguration config = new TrafficLoggerPollingSystemConfig.TrafficLoggerPollingSystemObserverConfiguration();
				config.className = className;
				config.type = c.getProperty(POLLING_CONFIG_OFFSET + "observer.system." + i
						+ ".type");
				config.initParam = c.getProperty(POLLING_CONFIG_OFFSET + "observer.system." + i
						+ ".init_param");

				systemConfig.trafficLoggerPollingSystemObservers.add(config);
			}
		}
		
		return systemConfig;
	}
	
	/**
	 * The default devices file, if it exists, is read as CSV with a null group. Each group file
	 * then uses the reader chosen from its key.
	 */
	public void loadConfigFromTextFiles(TrafficLoggerPollingSystemConfig systemConfig, LoggerPriorityEnum priority) throws Exception {

		if(systemConfig.files.devicesTXT_Default.exists()) {
			TrafficLoggerPollingEntryConfigFileReader reader = DeviceConfigFileReaderEnum.file
			.createReader(systemConfig.files.devicesTXT_Default);
			loadDevices(reader, systemConfig, null, priority);
		}

		for (Iterator<Map.Entry<String, File>> it = systemConfig.files.devicesTXT_Groups
				.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, File> e = it.next();
			String groupID_or_EmailKey = e.getKey();
			File entriesFile = e.getValue();
			DeviceConfigFileReaderEnum readerEnum = DeviceConfigFileReaderEnum
					.fromID(groupID_or_EmailKey);
			loadDevices(readerEnum.createReader(entriesFile), systemConfig,
					groupID_or_EmailKey, priority);
		}
	}

	/************************************************************************************************************
	* Load the matcher operands and rules from their files and attach them to the matching loggers.
	*************************************************************************************************************/
	private void loadMatcherInfoFromFile(TrafficLoggerPollingSystemConfig systemConfig, TrafficLoggerPollingEntry entry) throws IOException
	{
			// Each line is deviceID, operand ID, operand type ID, rule data. A line with fewer
			// than four fields or a non-numeric ID throws, which ends the whole matcher load.
			BufferedReader brOperand = new BufferedReader(new FileReader(new File(systemConfig.matcher.operand)));
		    String strLine;
		    
			//Loading operands.
			try{
			    while ((strLine = brOperand.readLine()) != null)   {
			    		String[] operands = StringTool.split(strLine, ',');
			    		Operand op = new Operand();
			    		op.ID = Integer.parseInt(operands[1]);
			    		op.type = Operand.OperandType.fromID(operands[2]);	
			    		op.ruleData = operands[3];
			    		try{
			    		// Operands for device IDs missing from the device configuration are
			    		// dropped silently.
			    		systemConfig.getDeviceConfiguration().getByDeviceID(operands[0]).getConnectionDetails().addOperand(op);
			    		}catch(Exception e){
			    			//ignore no logger for this operand.
			    		}
			    }
		    }finally {
				brOperand.close();
			}
			
		    //Loading rules.
		    ArrayList<ClientIDRule> loadedRules = loadMatcherRulesFromFile(systemConfig.matcher.rule);
		    for(ClientIDRule rule:loadedRules){
		    	try{
		    		systemConfig.getDeviceConfiguration().getByDeviceID(rule.deviceID).getConnectionDetails().addRule(rule);
		    	}catch(Exception e){
		    		//ignore no logger for this rule.
		    	}
		    }
	}

	/**
	 * A Rule carrying the device ID used to route it to its logger.
	 */
	private static class ClientIDRule extends Rule {
		String deviceID;	
	}
	
	/**
	 * Each line is deviceID, whitelist flag, rule name, then any number of operand IDs. For
	 * example, "LOG1,true,r1,3,5" gives operandIDs [3,5]. A line with exactly three fields gives
	 * an empty array, and fewer than three throws.
	 */
	private ArrayList<ClientIDRule> loadMatcherRulesFromFile(String ruleFile) throws IOException
	{
		ArrayList<ClientIDRule> result = new ArrayList<ClientIDRule>();
		BufferedReader brRule = new BufferedReader(new FileReader(new File(ruleFile)));
		String strLine;
		try{
			while ((strLine = brRule.readLine()) != null)   {
				String[] rules = StringTool.split(strLine, ',');
	    			ClientIDRule rule = new ClientIDRule();
	    			rule.deviceID = rules[0];
	    			rule.whiteList_or_blackList = Boolean.parseBoolean(rules[1]);
	    			rule.ruleName = rules[2];
	    			int[] opids = new int[rules.length - 3];
	    			for(int idx = 0; idx < opids.length; idx++){
	    			    opids[idx] = Integer.parseInt(rules[idx + 3]);
	    			}
	    			rule.operandIDs = opids;
	    			result.add(rule);
	    	}
		}finally {
			brRule.close();
		}
		return result;
	}
	
	
	/**
	 * Opens the shared TPSPollingDB factory and loads general properties only when the schema
	 * version is above 1. It then queries loggers for each client group named in the raw config.
	 */
	private void loadConfigFromDB(TrafficLoggerPollingSystemConfig systemConfig, LoggerPriorityEnum priority)
	throws Exception {
		TPSPollingDB.init(systemConfig.db.name, systemConfig.db.username, systemConfig.db.password, 
						  JdbcManager.DBTYPE.valueOf(systemConfig.db.type), systemConfig.db.driver, systemConfig.db.address);
		if(TPSPollingDB.getFactory().psProps.getDBVersion() > 1){
			TPSPollingDB.getFactory().psProps.getAllProps(systemConfig.db.generalConfig);
		}
		ArrayList<ClientGroup> clientGroups = new ArrayList<ClientGroup>();
		String startsWith = POLLING_CONFIG_OFFSET + "dbschedgroups."; 
		for (Iterator<Map.Entry<Object, Object>> it = systemConfig.rawConfig
				.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Object, Object> e = it.next();
			String name = e.getKey().toString();
			if(name.startsWith(startsWith)) {
				ClientGroup cg = new ClientGroup();
				// The client ID is the text between the prefix and the last dot; for example,
				// "pollingsystem.dbschedgroups.C42.1" gives "C42". With no further dot, the end
				// index falls inside the prefix and substring throws.
				cg.clientID = name.substring(startsWith.length(), name.lastIndexOf('.'));
				cg.groupName = e.getValue().toString();
				clientGroups.add(cg);
			}
		}

		for(ClientGroup cg:clientGroups) {
			Collection<LoggerRec> loggers = TPSPollingDB.getFactory().psLoggers.getLoggersByGroup(cg.clientID, PsLoggersSearchKey.BY_SCHED_GROUP_NAME, cg.groupName, true);
			for(LoggerRec rec:loggers) {
				// Inactive loggers, and loggers whose poll action declines polling, are skipped
				// before any entry is built.
				if(rec.active && rec.getPollAction().shouldPoll()) {
					TrafficLoggerPollingEntry e = new TrafficLoggerPollingEntry();
					
					//NOTE IMPORTANT MUST BE SET: otherwise file cannot be saved.
					if(e.getConnectionDetails().getDestinationFolder() == null){
						e.getConnectionDetails().setDestinationFolder(systemConfig.defaultDownloadFolder);
					}
					
					//NOTE IMPORTANT MUST BE SET: otherwise file cannot be saved.
					if(e.getConnectionDetails().getPrivateFolder() == null){
						e.getConnectionDetails().setPrivateFolder(systemConfig.getLocalTempFolder().getAbsolutePath());
					}
					
					ConvertLoggerRec_To_Entry converter = new ConvertLoggerRec_To_Entry();
					converter.toEntry(systemConfig.getTPSOffsetHome(), systemConfig.getTPSOffsetTempHome(), systemConfig.inclideClientInOffset(), rec, e);
					e.setGroupName(cg.groupName);
					// && binds tighter than ||, so COM entries need pollComm and TCP/IP entries
					// need pollTCP_IP.
					if(e.isCommPort() && systemConfig.pollComm || e.isTCP_IP() && systemConfig.pollTCP_IP) {
						// Normal priority accepts every entry; otherwise the entry's priority must
						// be at least the requested ID.
						if(priority == LoggerPriorityEnum.normal || e.priority >= priority.ID) {
							systemConfig.getDeviceConfiguration().addEntry(e);
						}
					}
				}
			}
		}
	}

	/************************************************************************************************************
	 * Retrieve the loggers from the TupiWeb service and add them to the configuration.
	 *************************************************************************************************************/
	private void loadConfigFromWeb(TrafficLoggerPollingSystemConfig systemConfig, LoggerPriorityEnum priority) throws Exception {
		// Same group-key parsing as the database loader, but under "webschedgroups.". Each group
		// costs one POST with action "getconfig", and the parser adds the loggers it returns.
		ArrayList<ClientGroup> clientGroups = new ArrayList<ClientGroup>();
		String startsWith = POLLING_CONFIG_OFFSET + "webschedgroups."; 
		for (Iterator<Map.Entry<Object, Object>> it = systemConfig.rawConfig.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Object, Object> e = it.next();
			String name = e.getKey().toString();
			if(name.startsWith(startsWith)) {
				ClientGroup cg = new ClientGroup();
				cg.clientID = name.substring(startsWith.length(), name.lastIndexOf('.'));
				cg.groupName = e.getValue().toString();
				clientGroups.add(cg);
			}
		}
		for(ClientGroup cg:clientGroups) {
			Properties params = new Properties();
			params.put("clientid", cg.clientID);
			params.put("pg", cg.groupName);
			params.put("actionid", "getconfig");
			HashMap<String, String> headerParams = new HashMap<String, String>();
			// The configured JSON key travels as a request header, not as a form parameter.
			headerParams.put("jsonkey", systemConfig.tupiKey);
			InputStream in = systemConfig.webLoader.simplePost(systemConfig.tupiWebAddress, params, headerParams, null, 30, 30);
			PollingSystemJsonConfigParser.getLoggers(in, cg, systemConfig, priority);
		}
	}
	
	/**
	 * One client ID and schedule group pair taken from a schedgroups key.
	 */
	public static class ClientGroup {
		String clientID;
		String groupName;
	}
	
	private void loadDevices(
			TrafficLoggerPollingEntryConfigFileReader reader,
			TrafficLoggerPollingSystemConfig systemConfig,
			String groupName,
			LoggerPriorityEnum priority) throws Exception {
		// load runs before the try, so the finally close covers only the entry loop.
		reader.load(systemConfig.clientID, groupName, priority.ID);
		try {
			
			for (TrafficLoggerPollingEntry e : reader.entries()) {
				// The caller's group overrides whatever the reader set; it is null for the default
				// devices file.
				e.setGroupName(groupName);
				if (e.getFilenameConvention() == null) {
					e.setFilenameConventionPattern(systemConfig.defaultFilenamePattern);
				}
				//NOTE IMPORTANT MUST BE SET: otherwise file cannot be saved.
				if(e.getConnectionDetails().getDestinationFolder() == null){
				    e.getConnectionDetails().setDestinationFolder(systemConfig.defaultDownloadFolder);
				}
				//NOTE IMPORTANT MUST BE SET: otherwise file cannot be saved.
				if(e.getConnectionDetails().getPrivateFolder() == null){
                    e.getConnectionDetails().setPrivateFolder(systemConfig.getLocalTempFolder().getAbsolutePath());
                }
				
				// Email-connection entries pass whatever pollComm and pollTCP_IP say. They still
				// need to be active, in the configured group and not manual, as from the database.
				if ( 
						e.active && e.pollAction.shouldPoll()
					 &&	systemConfig.isInGroup( e.getGroupName() )
					 &&	( (e.isCommPort() && systemConfig.pollComm)
						  ||  (e.isTCP_IP() && systemConfig.pollTCP_IP)
						  || e.getConnectionDetails() instanceof EmailConnectionDetails
						 )
				   ) {
					// Same priority rule as the database loader: normal takes all entries, other
					// levels take entries at or above their ID.
					if(priority == LoggerPriorityEnum.normal || e.priority>=priority.ID) {
						systemConfig.getDeviceConfiguration().addEntry(e);
					}
				}
				
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * A path without a parent is placed beside the default folder; a path with a directory part is
	 * kept as given. The folder is always created, and the mkdirs result is not checked.
	 */
	private File getFolder(String folder, File defaultFolder) {
		File result = null;
		if (folder != null) {
			result = new File(folder);
			if (result.getParentFile() == null) {
				result = new File(defaultFolder.getParentFile(), result
						.getName());
			}
		} else {
			result = defaultFolder;
		}
		result.mkdirs();
		return result;
	}

	/**
	 * Resolves names like getFolder, but creates only the parent directory, since the result is a
	 * file.
	 */
	private File getFile(String fileName, File defaultFile) {
		File result = null;
		if (fileName != null) {
			result = new File(fileName);
			if (result.getParentFile() == null) {
				result = new File(defaultFile.getParentFile(), result.getName());
			}
		} else {
			result = defaultFile;
		}
		result.getParentFile().mkdirs();
		return result;
	}

	/**
	 * The file is read with FileReader and closed in finally even if parsing fails.
	 */
	public static final Properties loadProperties(File f) throws IOException {
		Properties c = new Properties();
		FileReader fr = new FileReader(f);
		try {
			c.load(fr);
		} finally {
			fr.close();
		}
		return c;
	}
		
	/**
	 * The group name is the key's remainder after the prefix; for example,
	 * "pollingsystem.devices.email" gives "email". Bare names resolve against defaultFolder, while
	 * relative paths with a directory stay relative to the working directory. Files that do not
	 * exist are skipped without error.
	 */
	private void getOtherFiles(Properties fileNames, String startsWith,
			File defaultFolder, Map<String, File> result) {
		for (Iterator<Map.Entry<Object, Object>> it = fileNames.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry<Object, Object> e = it.next();
			String name = e.getKey().toString();
			if (name.startsWith(startsWith)) {
				String group = name.substring(startsWith.length());
				String fileName = e.getValue().toString();
				File file = new File(fileName);
				if (file.getParentFile() == null) {
					file = new File(defaultFolder, fileName);
				}
				if (file.exists()) {
					result.put(group, file);
				}

			}
		}
	}

	/**
	 * Chooses how a devices file is parsed from its group key.
	 */
	private static enum DeviceConfigFileReaderEnum {
		email {
			@SuppressWarnings("unchecked")
			@Override
			public TrafficLoggerPollingEntryConfigFileReader createReader(File entriesFile)
					throws Exception {
			    Object reader;
			    // The class is loaded by name. It must implement Consumer<File> to receive the
			    // file before use and must be a TrafficLoggerPollingEntryConfigFileReader;
			    // otherwise a ClassCastException is thrown.
			    reader = Class.forName("com.wellalin.pollingsystem.TrafficLoggerPollingEntryEmailConfigFileReader").newInstance();
			    Consumer<File> f = (Consumer<File>) reader;
			    f.accept(entriesFile);
				return (TrafficLoggerPollingEntryConfigFileReader) reader;
			}
		},
		file {
			@Override
			public TrafficLoggerPollingEntryConfigFileReader createReader(
					File entriesFile) throws Exception {
				return new TrafficLoggerPollingEntryConfigFileReader_CSV(
						entriesFile);
			}
		},
		database {
			@Override
			public TrafficLoggerPollingEntryConfigFileReader createReader(
					File entriesFile) throws Exception {
				return null;
			}
		};

		public abstract TrafficLoggerPollingEntryConfigFileReader createReader(
				File entriesFile) throws Exception;

		/**
		 * The match is case-insensitive, so "EMAIL" gives email and "north" gives file; database
		 * is never returned.
		 */
		public static DeviceConfigFileReaderEnum fromID(String id) {
			if (id.equalsIgnoreCase(email.name())) {
				return email;
			}
			return file;
		}
	}

	private static class KillSwitchFile implements KillSwitch {
		private File killSwitchFile;

		private KillSwitchFile(File ksf) {
			this.killSwitchFile = ksf;
		}
		
		/**
		 * Reports presence even when the requested delete fails, because the delete result is
		 * ignored.
		 */
		public boolean killSwitchExists(boolean deleteIfFound) {
			if (killSwitchFile.exists()) {
				if (deleteIfFound) {
					killSwitchFile.delete();
				}
				return true;
			} else {
				return false;
			}
		}
	}
}
