/*
 * Holds the settings of a polling system, mostly as public mutable fields, with nested holder
 * classes for file, database, matcher, observer, service and modem settings. A few pieces of state
 * sit behind methods instead: the device entry list, a round-robin cursor over the COM modems, and
 * a per-country cache of relay connection factories that getRelayFactory fills lazily under the
 * instance lock. Group membership, email availability and external logging are derived from
 * groupName, emailService and configType, so those fields must be set before the matching query
 * methods are called.
 */
package com.wellalin.pollingsystem;

import com.vaultagemedia.io.HttpUtils;

import geocounts.gcfuri.drivers.SimpleWebPageLoader;
import geocounts.relayapi.SupplyChainConnectionFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TrafficLoggerPollingSystemConfig
{
	
	
	public int numberOfSimultaneousThreads = 4;
	public final FileBasedConfiguration files = new FileBasedConfiguration();
	public final DatabaseBasedConfiguration db = new DatabaseBasedConfiguration();
	public final MatcherConfiguration matcher = new MatcherConfiguration();
	public final List<TrafficLoggerObserverConfiguration> trafficLoggerObservers = new ArrayList<TrafficLoggerObserverConfiguration>();
	public final List<TrafficLoggerPollingSystemObserverConfiguration> trafficLoggerPollingSystemObservers = new ArrayList<TrafficLoggerPollingSystemObserverConfiguration>();
	public final HashMap<String,File> trafficServerConfiguration_Groups = new HashMap<String,File>();
	/**
	 * Keyed by the upper-cased country code and touched only inside the synchronized
	 * getRelayFactory. HashMap accepts a null key, so the factory made for a null code is cached
	 * like any other.
	 */
	private Map<String,SupplyChainConnectionFactory> relayFactories = new HashMap<>();
	public boolean writeToScreen = true;
		
	public boolean debugWatchdog = false;
	
	public int Uplink_Retarded_Max_QueueSize_FIXME = 1000000;
	
	public int POLLING_MAIN_THREAD_CYCLE_LENGTH = 200;
	public long REALTIME_MAIN_THREAD_CYCLE_LENGTH = 60000;
	public int defaultTries = 3;
	public int numberOfConnectionAttemptsPerTry = 3;
	public File reportFolder;
	public String reportFileLinkOffset;
	
	public int reportDays = 10;
	public boolean deleteOldReports = true;
	
	public File defaultDownloadFolder;
	public String defaultFilenamePattern;
	
	public String groupName;
	
	public String clientID;

	
	public boolean pollComm = true;

	public boolean pollTCP_IP = true;
	public final GeocountsConfig geocounts_2 = new GeocountsConfig();
	
	public String postclass = null;
	public String postrelayclass = null;
	public final TrafficServerConfig trafficServer = new TrafficServerConfig();
	
	public File logFolder;
	private boolean inclideClientInOffset;
	public String defaultUserName;
	public File licenseFile;
	
	public KillSwitch killSwitch;
	public String pathToUplinkEXE;
	
	public String externalLogFileClass;
	
	public boolean assignCOMModemsToLoggersAtStartup = false; 
	
	public boolean testCOMModems;
	public final COMModemList modems = new COMModemList();
	
	
	public String emailConfig;	
	public String emailTo;	
	
	public double emailFailureThreshold = 0.15;
	
	/**
	 * The same instance is returned by every call to getDeviceConfiguration, so callers fill and
	 * change it in place rather than replacing it.
	 */
	private final TrafficLoggerPollingEntryList devices = new TrafficLoggerPollingEntryList ();

	
	public static class DatabaseBasedConfiguration
	{
		public boolean hasConfig()
		{
			// Only name and address decide this; username, password, type and driver may still be
			// null when it returns true.
			return name != null && address != null;
		}
		
		public String name;
		public String address;
		public String username;
		public String password;
		public String type;
		public String driver;
		
		public final SystemPropertiesConfig generalConfig = new SystemPropertiesConfig();
	}
	
	public static class MatcherConfiguration
	{
		public String operand;
		public String rule;
	}
	
	public static class FileBasedConfiguration
	{
		public File stationXML;
		public File devicesTXT_Default;
		
		public final HashMap<String,File> devicesTXT_Groups = new HashMap<String,File>();
	}
	
	public static class TrafficLoggerObserverConfiguration
	{
		public TrafficLoggerObserverConfiguration(String cn)
		{
			this.className = cn;			
		}
		
		public final String className;
		
		public String deviceID;
			
		public String groupName;
		
		public String initParam;
	}
	
	public static class TrafficLoggerPollingSystemObserverConfiguration
	{
		
		public String type;
		
		public String className;
		
		public String initParam;
	}
	
	public static class GeocountsConfig
	{
		public String Service;
		public String Username;
		public String Password;
		public String Projectid;
	}
	
    public static class TrafficServerConfig
    {
        public String Server;
        public String Username, Password;
    }

    
    public static class COMModemList implements Iterable<COMModem>
    {
		private final ArrayList<COMModem> list = new ArrayList<COMModem>();

		/**
		 * Index of the modem last returned by getNextFunctional. Because it starts at 0, the first
		 * search begins at index 1.
		 */
		private int lastFunctional = 0;
		
		@Override
		public Iterator<COMModem> iterator()
		{
			return list.iterator();
		}
		
		public COMModem get(int index)
		{
			return list.get(index);
		}
		
		public COMModem newModem(String comPort)
		{
			COMModem result = new COMModem(comPort);
			
			list.add(result);
			
			return result;
		}
		
		
		// Round-robin search starting after the last modem handed out; falls back to the first modem.
		public COMModem getNextFunctional()
	    {
	    	for (int idx = 0; idx < list.size(); idx++)
	    	{
	    		// With 3 modems and lastFunctional = 1, idx 0..2 visits modems 2, 0, then 1. The
	    		// modem handed out last is checked last, so it is reused only when no other modem
	    		// qualifies.
	    		int modemNum = (idx + lastFunctional + 1) % list.size();
	    		
	    		COMModem modem = list.get(modemNum);
	    		
	    		if (modem.isFunctional && modem.useInAutoAssign)
	    		{
	    			lastFunctional = modemNum;
	    			return modem;
	    		}
	    	}
	    	
	    	// This modem is returned whatever its flags are. With an empty list the loop does not
	    	// run and this get throws IndexOutOfBoundsException.
	    	return list.get(0);
	    }
    }
    
    public static class COMModem
    {
    	/**
    	 * Being private, the constructor is reached through COMModemList.newModem, which also
    	 * appends the modem to the list.
    	 */
    	private COMModem(String comP) 
    	{
    		this.comPort = comP;
		}

    	/**
    	 * Defaults to false, so getNextFunctional skips a new modem until this is set to true.
    	 */
    	public boolean useInAutoAssign = false; 
		
    	public final String comPort;
    	public String modemResource = null;
    	public boolean isFunctional = true;
    }
    
    
    public static enum ConfigurationType
    {
    	/**
    	 * DB and TUPI_WEB report true from shouldLogExternal, FILE reports false; logToExternal
    	 * reads this flag from configType.
    	 */
    	DB(true),
    	FILE(false),
    	TUPI_WEB(true);
    	
    	private boolean logExternal;

		private ConfigurationType(boolean logExternal)
    	{
    		this.logExternal = logExternal;
		}
    	
    	public boolean shouldLogExternal()
    	{
    		return logExternal;
    	}
    }
    
	public ConfigurationType configType;
	public final SimpleWebPageLoader webLoader = new SimpleWebPageLoader();
	public String statusPrinter;
	public String tupiWebAddress;
	public String tupiKey;
	public String emailService = null;
	private File tpsOffsetHome;
	private File tpsOffsetTempHome;
	
	
	public File getLocalTempFolder()
	{
		// A new File is built on each call and no directory is created. If logFolder is null,
		// java.io.File treats the path as the relative "temp".
		return new File(logFolder, "temp");
	}
	
	public boolean hasGroupName()
	{
		return groupName != null && groupName.length() > 0;
	}
	
	public final HttpUtils httpUtils()
	{
		return TPSHttpUtils.getHttpUtils();
	}

	public boolean isInGroup(String id)
	{
		// With no group name set (null or empty), every id matches. Otherwise the comparison
		// ignores case, so "north" matches "NORTH", and a null id never matches.
		if (!hasGroupName())
			return true;
		
		return groupName.equalsIgnoreCase(id);
	}

	public boolean canSendEmail()
	{
		return emailService != null;
	}

	public String getEmailService()
	{
		return emailService;
	}

	public TrafficLoggerPollingEntryList getDeviceConfiguration() 
	{
		return devices;
	}

	public File getTPSOffsetHome()
	{
		return tpsOffsetHome;
	}
	
	public void setTPSOffsetHome(String f)
	{
		// new File(null) throws NullPointerException, so the argument must be non-null; the same
		// applies to setTPSOffsetTempHome.
		tpsOffsetHome = new File(f);
	}

	public File getTPSOffsetTempHome()
	{
		return tpsOffsetTempHome;
	}
	
	public void setTPSOffsetTempHome(String f)
	{
		tpsOffsetTempHome = new File(f);
	}

	public void setInclideClientInOffset(boolean inclideClientInOffset)
	{
		this.inclideClientInOffset = inclideClientInOffset;
	}

	public boolean inclideClientInOffset()
	{
		return inclideClientInOffset;
	}



	public Properties rawConfig;

	public boolean logToExternal()
	{
		// Throws NullPointerException if configType has not been set.
		return configType.shouldLogExternal();
	}

	/**
	 * Synchronized so the lookup and the put happen as one step, and two threads asking for the
	 * same code cannot each create a factory.
	 */
	public synchronized SupplyChainConnectionFactory getRelayFactory(String countryCode) throws Exception
	{
		// Upper-casing makes "de" and "DE" share one cached factory; toUpperCase uses the default
		// locale.
		if (countryCode != null)
			countryCode = countryCode.toUpperCase();
		
		SupplyChainConnectionFactory result = relayFactories.get(countryCode);
		
		if (result == null)
		{
			// If initDefault throws, nothing is stored, so the next call for that code tries
			// again.
			result = SupplyChainConnectionFactory.initDefault(TPSHttpUtils.getHttpUtils(), countryCode);
			relayFactories.put(countryCode, result);
		}
		
		return result;
	}
	
}
