/*
 * Polls a Hestia logger over TCP/IP or a modem and lands STAT and MEM files in the station's DATA
 * directory. doConnect picks the link, sends four configuration commands and builds the two
 * registries. getDataFilesWaiting then lists one MEM file, unless one already landed this hour,
 * plus a STAT file for each day missing over the last 14 days. doRetrieveData fetches each file
 * through sendHestiaMessage and writes the reply without its two-byte terminator. conn, registry
 * and memRegistry are set only by doConnect, so the other calls need a successful connect first.
 */
package com.welrivex.hestia.polling;

import com.deus.wim.ecm.StatisticalFileNamingConvention;
import com.wellalin.pollingsystem.LocalRegistry;
import com.wellalin.pollingsystem.LoggerStatus;
import com.wellalin.pollingsystem.PollingFilenameConvention;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnection;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.wimshot.ConnectionDetails;
import com.vaultagemedia.apputils.ProgressMeter;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class HestiaPollingLogger extends TrafficLogger
{
	/**
	 * Null while disconnected; connected() and disconnect() both test it.
	 */
	private TrafficLoggerConnection conn = null;
	
	/**
	 * 5 minutes timeout for each message.
	 */
	protected final static int TIME_OUT = 5*60*1000;
	
	/**
	 * Maximum time a connection waits for a message to complete.
	 */
	protected final static long MAX_OPEN_TIME = 500000000000L;
	
	/**
	 * Wait time before a file download.
	 */
	protected final static int FILE_DOWNLOAD_TIM_EOUT = 1000;
	
	/**
	 * Pause between 2 messages.
	 */
	private final static int PAUSE_BETWEEN_MESSAGES =1000;
	
	/**
	 * Works out which days lack a STAT file, from the files already landed.
	 */
	private HestiaLocalRegistry registry;
	
	/**
	 * Supplies the time of the newest landed MEM file for the once-per-hour check in
	 * getDataFilesWaiting.
	 */
	private HestiaLocalMEMRegistry memRegistry;

	/**
	 * Reads the last download time from the names of MEM files in the station directory; nothing
	 * is stored on download, so the landed files are the only record.
	 */
	private static class HestiaLocalMEMRegistry extends LocalRegistry
	{

		public HestiaLocalMEMRegistry (ConnectionDetails details)
		{
			super(details);
		}
		
		@Override
		public long getLastDownloadTime()
		{
			// Same path as HestiaSTAT_MEMPollingFilename produces: station "7" gives
			// /ST000007/DATA/ under the destination folder.
			File stationDir = new File(details.getDestinationFolder(),getStationDir(details.clientStationId));
			File[] memFIles = stationDir.listFiles(new MEMFilter());
			long latest = 0;
			// A missing directory gives null here and leaves 0, which areSameDay treats as never
			// downloaded, so a MEM file is requested.
			if (memFIles != null)
			{
				for (File f:memFIles)
				{
					long cur = parseDate(f);
					if (cur > latest)
						latest = cur;
				}
			}
			return latest;
		}

		/**
		 * Names must start with six digits YYMMDD, and the year is taken as 2000 plus YY;
		 * non-digits make Integer.parseInt throw out of getLastDownloadTime.
		 */
		private long parseDate (File memFile)
		{
			GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(details.timeZone));
			String filename = memFile.getName();
			
			int year = Integer.parseInt(filename.substring(0, 2)) + 2000;
			int month = Integer.parseInt(filename.substring(2,4))-1; // Files are 1 based i.e. 1=January.
			int day = Integer.parseInt(filename.substring(4,6));
			
			gc.set(Calendar.YEAR, year);
			gc.set(Calendar.MONTH, month);
			gc.set(Calendar.DATE, day);
			
			// Names such as those built by HestiaTrafficLoggerMEMDataFile.getName carry the hour
			// in characters 6 to 8 and take the else branch; shorter names count from midnight.
			if (filename.length() < 12)
			{
				RawFmtUtils.resetMidnight(gc);
			}
			else
			{
				int hour = Integer.parseInt(filename.substring(6,8));
				gc.set(Calendar.HOUR_OF_DAY, hour);
			}
			return gc.getTimeInMillis();
		}

		
		@Override
		public void storeFile(TrafficLoggerDataFile file)
		{
			// Nothing to store for MEM files.
		}
		
		private String getStationDir (String entryStationID)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("/ST000").append(ensureStationIDLength(entryStationID, 3)).append("/DATA/");
			return sb.toString();
		}

		/**
		 * <p>
		 * Always returns null.
		 * </p>
		 */
		@Override
		public long[] getDaysMissingSince(long date) throws Exception
		{
			return null;
		}
		
		/**
		 * Matches case-insensitively on the end of the name, so "x.MEM" and "x.mem" both count, as
		 * does any name ending in "mem" without a dot.
		 */
		private static class MEMFilter implements FileFilter
		{
			@Override
			public boolean accept(File pathname)
			{
				return pathname.getName().toLowerCase().endsWith("mem");
			}
		}
	}
	
	/**
	 * Lists the landed STAT files between a start day and today to find the days that have none.
	 */
	private static class HestiaLocalRegistry extends LocalRegistry
	{

		public HestiaLocalRegistry (ConnectionDetails details)
		{
			super (details);
		}
		
		/**
		 * Returns zero as this particular class gets dates from STAT/MEM Filenames.
		 */
		@Override
		public long getLastDownloadTime()
		{
			return 0;
		}

		@Override
		public long[] getDaysMissingSince(long date) throws Exception
		{
			// Both ends are cut to midnight in the station's time zone, so the range covers whole
			// days from the start day to today.
			GregorianCalendar fromDate = new GregorianCalendar(TimeZone.getTimeZone(details.timeZone));
			fromDate.setTimeInMillis(date);
			{
				TimeUtils.resetMidnight(fromDate);
			}
	
			GregorianCalendar toDate = new GregorianCalendar(TimeZone.getTimeZone(details.timeZone));
			{
				TimeUtils.resetMidnight(toDate);
			}
	
			long dates[] = new long[] {fromDate.getTimeInMillis(),toDate.getTimeInMillis()};
	
			File stationDir = new File(details.getDestinationFolder(),getStationDir(details.clientStationId));
			// Creating the directory up front gives the listing a folder to read on a station's
			// first poll.
			stationDir.mkdirs();
	
			File files[] = StatisticalFileNamingConvention.StatFilenameFilter.listAndSort(stationDir,dates[0],dates[1],this.details.timeZone);
			return StatisticalFileNamingConvention.checkForMissingDays(dates,files,1,this.details.timeZone);
		}

		@Override
		public void storeFile(TrafficLoggerDataFile file)
		{
			// Nothing to store
		}
		
		protected String getStationDir (String entryStationID)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("/ST000").append(ensureStationIDLength(entryStationID, 3)).append("/DATA/");
			return sb.toString();
		}
	}
	
	public HestiaPollingLogger()
	{
	}
	
	@Override
	public TrafficLoggerInfo getInfo()
	{
		TrafficLoggerInfo result = new TrafficLoggerInfo("Hestia", "ECM", "1");
		result.setSupportedOperations(false, true);
		return result;
	}

	@Override
	protected void doConnect() throws TrafficLoggerConnectionException
	{
		// The link type follows the connection details: an IP address selects TCP/IP, anything
		// else the modem.
		if (details.isIPAddress())
			this.conn = new HestiaTCPIPConnection();
		else
			this.conn = new HestiaPhoneConnection();
		
		// connect runs outside the try, so its failures are not wrapped and no disconnect is
		// attempted for them.
		conn.connect(details);
		try
		{
			// Some setup
			Thread.sleep (1000);
			// Sends LCONF /M, /I, /V and LOCTET MAITRE in this order with pauses between them; the
			// replies are discarded, and the registries are built only once all four have
			// succeeded.
			conn.sendMessage(new HestiaMessage(EnumHestiaMessageType.LCONF_M,null), TIME_OUT);
			Thread.sleep(PAUSE_BETWEEN_MESSAGES);
			
			conn.sendMessage(new HestiaMessage(EnumHestiaMessageType.LCONF_I,null), TIME_OUT);
			Thread.sleep(PAUSE_BETWEEN_MESSAGES);
			
			conn.sendMessage(new HestiaMessage(EnumHestiaMessageType.LCONF_V,null), TIME_OUT);
			Thread.sleep(PAUSE_BETWEEN_MESSAGES);
			
			conn.sendMessage(new HestiaMessage(EnumHestiaMessageType.LOCTET_MAITRE,null), TIME_OUT);
			
			registry = new HestiaLocalRegistry(details);
			memRegistry = new HestiaLocalMEMRegistry(details);
			
			
		}
		catch (Exception e)
		{
			// Any setup failure closes the link before being rethrown as OTHER_PROBLEM with the
			// cause attached.
			try
			{
				disconnect();
			}
			catch (Exception e1)
			{
			}
			throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.OTHER_PROBLEM, details, e);
		}
	}

	@Override
	public void disconnect() throws Exception
	{
		if (this.conn != null)
		{
			this.conn.disConnect();
		}
		// Clearing the field makes connected() return false afterwards.
		this.conn = null;
	}

	@Override
	public boolean connected()
	{
		return this.conn != null && this.conn.connected();
	}

	@Override
	public LoggerStatus getLoggerStatus() throws Exception
	{
		final LoggerStatus result = new LoggerStatus();
		sendHestiaMessage(EnumHestiaMessageType.ECOM, null);
		sendHestiaMessage(EnumHestiaMessageType.GET_MEMORY_STATUS, null);
		return result;
	}
	
	/**
	 * Left-pads with zeros up to length, and longer IDs come back unchanged: "7" with length 3
	 * becomes "007", while "1234" stays "1234".
	 */
	protected static String ensureStationIDLength (String loggerStationId, int length)
	{
		StringBuilder sb = new StringBuilder();
		int sizeToAdd = length - loggerStationId.length();
		for (int i=0;i<sizeToAdd;i++)
			sb.append('0');
		sb.append(loggerStationId);
		return sb.toString();
	}

	@Override
	protected void doRetrieveData(TrafficLoggerDataFile dataFile, File[] storage, String downloadFormat, boolean deleteAfterDownload, ProgressMeter meter) throws Exception
	{
		TrafficLoggerMessage m_getData = null;
		TrafficLoggerMessage m_clearMem = null;
		if (dataFile instanceof HestiaTrafficLoggerSTATDataFile)
		{
			HestiaTrafficLoggerSTATDataFile statFile = (HestiaTrafficLoggerSTATDataFile)dataFile;
			// The stat file number is cast to a byte here and HestiaMessage.toByteArray maps it
			// back: 200 goes out as -56 and returns as 200.
			m_getData = sendHestiaMessage(EnumHestiaMessageType.GET_STAT_DATA, new byte[]{(byte)statFile.getStatFileNumber()});
			
			// Verify the download. Received data has a 2 byte terminator on top of dataFile.size().
			if (m_getData.getDataReceived().length-2 != dataFile.size())
				throwDownloadFileFailed(storage[0].getName(), "Downloaded " + m_getData.getDataReceived().length + " bytes.  Expected " +dataFile.size());
		}
		else if (dataFile instanceof HestiaTrafficLoggerMEMDataFile)
		{
			// INITVID is sent before any MEM read; its single '!' reply is matched by
			// HestiaINITVIDMessageEnd.
			sendHestiaMessage(EnumHestiaMessageType.INITVID, null);
			// A failed get-and-clear is passed on to the caller, so no file is written for it.
			if (deleteAfterDownload)
			{
				m_clearMem = sendHestiaMessage(EnumHestiaMessageType.GET_AND_CLEAR_MEM_DATA, null);
			}
			else
			{
				m_getData = sendHestiaMessage(EnumHestiaMessageType.GET_MEM_DATA, null);
			}
		}
		
		// The file is opened only after the reply has arrived, so a failed send leaves storage
		// untouched; any other data file type writes an empty file.
		PrintWriter writer = new PrintWriter(storage[0]);
		try 
		{
			if (m_getData != null)
			{
				byte[] data = m_getData.getDataReceived();
				// Removing terminator !!
				for (int idx=0;idx<data.length-2;idx++)
				{
					writer.print((char)data[idx]);
				}
			}
			if (m_clearMem != null)
			{
				byte[] dataChunk2 = m_clearMem.getDataReceived();
				// Writes the bytes one by one as chars and drops the same two trailing terminator
				// bytes as the block above.
				for (int idx=0;idx<dataChunk2.length-2;idx++)
				{
					writer.print((char)dataChunk2[idx]);
				}
			}
		}
		catch (Exception e)
		{
			// Delete storage if cannot finish writing to it properly...
			storage[0].delete();
			throw e;
		}
		finally
		{
			// Runs after the delete in the catch as well, so the writer is closed on success and
			// on failure.
			writer.flush();
			writer.close();
		}
	}

	@Override
	public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception
	{
		// The epoch time does not depend on the calendar's time zone; it is the moment of the call
		// and serves both the hour check and the day counting.
		long currentDate = new GregorianCalendar(TimeZone.getTimeZone(details.timeZone)).getTimeInMillis();
		
		// Let's retrieve last 14 days.
		GregorianCalendar fromDate = new GregorianCalendar(TimeZone.getTimeZone(details.timeZone));
		{
			TimeUtils.resetMidnight(fromDate);
		}
		// The window passed to the registry runs from midnight 14 days ago to midnight today.
		fromDate.add (Calendar.DATE, -14);
		
		// MEM file is needed unless one was already downloaded in the current hour.
		boolean needMem = !areSameDayAndHour(memRegistry.getLastDownloadTime(), currentDate);
		long[] daysMissing = registry.getDaysMissingSince(fromDate.getTimeInMillis());
		// When a MEM file is needed it takes index 0 and shifts the STAT files up by one, so 3
		// missing days give an array of 4.
		TrafficLoggerDataFile[] result = new TrafficLoggerDataFile[needMem?daysMissing.length+1:daysMissing.length];
		
		if (needMem)
			result[0] = new HestiaTrafficLoggerMEMDataFile(this.details);
		
		for (int idx=0;idx <daysMissing.length;idx++)
		{
			GregorianCalendar missingDayGC = new GregorianCalendar(TimeZone.getTimeZone(details.timeZone));
			missingDayGC.setTimeInMillis(daysMissing[idx]);
			// The STAT file number passed on is one less than
			// StatisticalFileNamingConvention.daysDifference between the missing day's midnight
			// and now.
			int missingDay = StatisticalFileNamingConvention.daysDifference(TimeUtils.resetMidnight(missingDayGC), currentDate) -1;
			result[idx+(needMem?1:0)] = new HestiaTrafficLoggerSTATDataFile(this.details, missingDay);
		}
		return result;
	}

	@Override
	protected boolean producesOverlappingFiles()
	{
		return true;
	}

	@Override
	public PollingFilenameConvention getDefaultNamingConvention()
	{
		return new HestiaSTAT_MEMPollingFilename();
	}

	/**
	 * Replaces null data with an empty array, sends on the shared connection with the 5-minute
	 * TIME_OUT and returns the decoded reply.
	 */
	private TrafficLoggerMessage sendHestiaMessage (EnumHestiaMessageType type, byte[] data) throws Exception
	{
		if (data == null)
			data = new byte[0];
		TrafficLoggerMessage messageToSend = new HestiaMessage(type, data);
		return conn.sendMessage(messageToSend, TIME_OUT);
	}
	
	private boolean areSameDay (long day1,long day2)
	{
		// 0 stands for no MEM file yet, so it never matches and a MEM download is forced.
		if (day1 == 0)
			return false;
		GregorianCalendar gc1 = RawFmtUtils.newGregorianCalendar(day1);
		GregorianCalendar gc2 = RawFmtUtils.newGregorianCalendar(day2);
		if (gc1.get(Calendar.YEAR) == gc2.get(Calendar.YEAR) &&
				gc1.get(Calendar.MONTH) == gc2.get(Calendar.MONTH) && 
				gc1.get(Calendar.DATE) == gc2.get(Calendar.DATE))
			return true;
		return false;
	}
	
	/**
	 * Compares the hour only when the day matches: a last MEM at 9:05 and a current time of 9:55
	 * match, while 10:01 does not.
	 */
	private boolean areSameDayAndHour (long day1, long day2)
	{
		if (areSameDay(day1,day2))
		{
			GregorianCalendar gc1 = RawFmtUtils.newGregorianCalendar(day1);
			GregorianCalendar gc2 = RawFmtUtils.newGregorianCalendar(day2);
			if (gc1.get(Calendar.HOUR_OF_DAY) == gc2.get(Calendar.HOUR_OF_DAY))
				return true;
		}
		return false;
	}
}
