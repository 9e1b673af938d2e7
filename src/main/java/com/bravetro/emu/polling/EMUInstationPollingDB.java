/*
 * Connects the EMU in-station listener to the polling-system database. init opens the database
 * from config properties and keeps the logger accessor and download root. Each helper made by
 * createHelper looks up connecting stations for one client ID. Helpers share the outer psLoggers
 * and dlRoot, so init must run before any helper is used.
 */
package com.bravetro.emu.polling;

import com.bravetro.emu.EMUInstationConfig;
import com.bravetro.emu.EMUInstationExternalData;
import com.bravetro.emu.EMUInstationPortListenerHelper;
import com.bravetro.emu.EMUInstationPortListenerHelperFactory;
import com.bravetro.emu.EMUSessionData;
import com.bravetro.emu.msg.Connect;
import com.bravetro.emu.msg.Extra_Configuration;
import com.wellalin.pollingsystem.db.ConvertLoggerRec_To_Entry;
import com.wellalin.pollingsystem.db.EnumLoggerStatus;
import com.wellalin.pollingsystem.db.LoggerRec;
import com.wellalin.pollingsystem.db.PsLoggerSearchKey;
import com.wellalin.pollingsystem.db.PsLoggers;
import com.wellalin.pollingsystem.db.ScheduleGroup;
import com.wellalin.pollingsystem.db.TPSPollingDB;
import com.vaultagemedia.apputils.jdbc.JdbcManager;

import java.io.File;

public class EMUInstationPollingDB implements EMUInstationPortListenerHelperFactory
{

	private PsLoggers psLoggers = null;
	private File dlRoot;

	@Override
	public void init(EMUInstationConfig config) throws Exception
	{
		// The db.type property must name a JdbcManager.DBTYPE constant exactly, or valueOf throws
		// and init fails.
		TPSPollingDB.init(config.getProperty("pollingsystem.db.name"), config.getProperty("pollingsystem.db.username"), config.getProperty("pollingsystem.db.password"), JdbcManager.DBTYPE.valueOf(config.getProperty("pollingsystem.db.type")),
			config.getProperty("pollingsystem.db.driver"), config.getProperty("pollingsystem.db.address"));

		psLoggers = TPSPollingDB.getFactory().psLoggers;

		// Root folder that getDestinationFolder works from to place each logger's downloads.
		dlRoot = new File(config.getProperty("pollingsystem.tpsoffsethome"));
	}

	@Override
	public EMUInstationPortListenerHelper createHelper(String config) throws Exception
	{
		return new EMUInstationHelper(config);
	}

	/**
	 * Non-static, so every helper reads the outer psLoggers and dlRoot, while the station cache
	 * below is kept per helper.
	 */
	public class EMUInstationHelper implements EMUInstationPortListenerHelper
	{
		private final String clientID;
		/**
		 * Starts as "X", which never equals a built key because keys always contain "_", so the
		 * first lookup always reaches the database.
		 */
		private String lastStationID = "X";
		private EMUInstationExternalData lastExternalData;

		private EMUInstationHelper(String data) throws Exception
		{
			clientID = data;

		}

		@Override
		public EMUInstationExternalData getExternalData(String ipAddress, Connect connect, Extra_Configuration config)
		{
			EMUInstationExternalData result = new EMUInstationExternalData();

			String stationID = EMUSessionData.getStationNumber(connect, config);
			// The key joins client and station, so a cache hit needs both to match.
			String thisStationID = clientID + "_" + stationID;

			// Reuse the cached lookup when the same station connects again
			if (thisStationID.equals(lastStationID))
				return lastExternalData;

			try
			{
				// Any exception here or below leaves the cache unchanged and returns the partly
				// filled result with errorMessage set, so a failed station is looked up again on
				// its next connection.
				LoggerRec loggerRec = psLoggers.getLoggerBy(clientID, PsLoggerSearchKey.BY_DEVICE_ID, stationID);

				result.setFrom(loggerRec.getCoordinate());

				result.stationID = loggerRec.site_ownerid;

				ScheduleGroup group = psLoggers.getPollingSchedGroup(clientID, loggerRec.pg_id);
				result.groupName = group.pg_name;
				result.destinationFolder = ConvertLoggerRec_To_Entry.getDestinationFolder(dlRoot, loggerRec);

				// The cache is set only after every field is filled; a later hit returns this same
				// object.
				lastStationID = thisStationID;
				lastExternalData = result;
			}
			catch (Exception ex)
			{
				result.errorMessage = ex.getMessage();
			}
			return result;
		}

		@Override
		public boolean connectionMade(String ipAddress, Connect connect, Extra_Configuration config)
		{
			try
			{
				// Here the logger is found by the caller's IP address, not by the station number
				// that getExternalData uses.
				LoggerRec rec = psLoggers.getLoggerBy(clientID, PsLoggerSearchKey.BY_IP_ADDRESS, ipAddress);
				String note = "IP = " + ipAddress + " ID = " + EMUSessionData.getStationNumber(connect, config);

				// Marks the logger DOWNLOAD_SUCCESS, with a note giving the IP address and station
				// number.
				psLoggers.updateLoggerStatus(clientID, rec.logger_id, EnumLoggerStatus.DOWNLOAD_SUCCESS, note);
			}
			catch (Exception e)
			{
			}
			// Lookup and update failures are ignored, and true is returned either way.
			return true;
		}
	}
}
