/*
 * Polls a Culway traffic logger and downloads its data. doConnect opens a TCP/IP connection when
 * the connection details report an IP address, and a COM connection otherwise. It then uses HEAD
 * and, if needed, SWAP to line the logger up with the device ID's direction, and creates the file
 * registry. getDataFilesWaiting offers one file only when the registry finds that a download is
 * due. doRetrieveData saves the MLIST S2 reply, checks it for the end marker, and then either
 * sends MNEW or moves the file aside and fails. Every send goes through conn, so doConnect must
 * run before any other call.
 */
package com.dorlevio.culway;

import com.wellalin.pollingsystem.EnumLanguage;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

/**
 * Polls Culway traffic loggers for data over TCP/IP or a COM port.
 */
public class CulwayPollingLogger extends TrafficLogger {

	/**
	 * Null before doConnect and after disconnect; send does not check it, so commands sent then
	 * throw a NullPointerException.
	 */
	private TrafficLoggerConnection conn = null;
	/**
	 * Set only at the end of doConnect; getDataFilesWaiting relies on it.
	 */
	private CulwayFileRegistry registry;
	
	@Override
	public TrafficLoggerInfo getInfo() {
		TrafficLoggerInfo result = CulwayLogger.newInfo();
		result.setSupportedOperations(false, true);
		return result;
	}
	
	@Override
	protected void doConnect() throws TrafficLoggerConnectionException {
		if (details.isIPAddress())
		{
			conn = new CulwayTCPIPConnection();
		}
		else
		{
			conn = new CulwayCOMConnection();
		}
		
		conn.connect(details);
		try {
			// The timeout is given in seconds; send converts it to milliseconds. The HEAD reply is
			// matched against the direction letter that ends the device ID.
			TrafficLoggerMessage headResponse = send(EnumCulwayMessageTypes.HEAD, 20);
			boolean isCorrectLane = isLane(headResponse);
			if (isCorrectLane == false) {
				debug("Wrong Lane, swapping");
				// SWAP is declared to expect no reply. After the 5 second pause HEAD is checked
				// once more, and a second mismatch is only logged.
				send(EnumCulwayMessageTypes.SWAP, 20);
				Thread.sleep(5000);
				TrafficLoggerMessage headResponse2 = send(EnumCulwayMessageTypes.HEAD, 20);
				boolean isCorrectLane2 = isLane(headResponse2);
				if (isCorrectLane2 == false) {
					debug("Still Wrong Lane");
				}
			} else {
				debug("Correct Lane");
			}
		} catch (Exception e) {
			debug(e);
		}
		registry = new CulwayFileRegistry(details);

	}
	
	@Override
	public void disconnect() throws Exception {
		if (conn != null)
		{
			conn.disConnect();
		}
		conn = null;
	}

	@Override
	public boolean connected() {
		return conn != null && conn.connected();
	}

	@Override
	public String[] getLoggerSetup() throws Exception
	{
		// Each reply byte becomes one char with no charset decoding, and the whole reply is
		// returned as a single entry.
		byte[] data = send(EnumCulwayMessageTypes.DATE, 20).getDataReceived();
		
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
		{
			sb.append((char)b);
		}
		
		return new String[]{sb.toString()};
	}

	@Override
	protected void doRetrieveData(TrafficLoggerDataFile dataFile,
			File[] storage, String downloadFormat, boolean deleteAfterDownload,
			ProgressMeter meter) throws Exception {
		CulwayLoggerRawDataFile downloadedFile = (CulwayLoggerRawDataFile)dataFile;
		// The whole MLIST S2 reply becomes the file, and only storage[0] is written.
		TrafficLoggerMessage dataFileMessage = send(EnumCulwayMessageTypes.MLISTS2, 20);
		write(storage[0],dataFileMessage.getDataReceived());
		// MNEW is sent only after a download that is complete and only when deletion was asked
		// for.
		if (isValid(storage[0])) {
			if (deleteAfterDownload) send(EnumCulwayMessageTypes.MNEW, 20);
		} else {
			String message = "File not downloaded completely: " + storage[0].getAbsolutePath() + " " 
					+ storage[0].length() + " bytes. Metrics: " + dataFileMessage.metrics.toString();
			// The partial file is moved into an "errors" folder beside it before the failure is
			// raised, so a later listing does not see it.
			writeErrorFile(storage[0]);
			super.throwDownloadFileFailed(storage[0].getName(), message);
		}
	}
	@Override
	public PollingFilenameConvention getDefaultNamingConvention() {
		return new CulwayFilename();
	}

	@Override
	public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll)
			throws Exception {
		CulwayLoggerRawDataFile[] result;
		if (registry.shouldDownload()) {
			result = new CulwayLoggerRawDataFile[1];
			// At most one file per poll, named for this station and placed in the directory from
			// the "culway_dir" property.
			result[0] = new CulwayLoggerRawDataFile(details.clientStationId);	
			result[0].fileName.setDir(getEntryOtherProps("culway_dir"));
		} else {
			result = new CulwayLoggerRawDataFile[0];
		}
		return result;
	}
	
	@Override
	public LoggerStatus getLoggerStatus() throws Exception {
		SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("yyyy-MM-dd  HHmm:ss");
		LoggerStatus status = new LoggerStatus();
		TrafficLoggerMessage headResponse = send(EnumCulwayMessageTypes.HEAD, 20);
		String responseText = new String(headResponse.getDataReceived()).trim();
		status.otherSetup.put(EnumLanguage.DEV_CONFIGINFO, responseText);
		TrafficLoggerMessage dateResponse = send(EnumCulwayMessageTypes.DATE, 20);
		byte[] dateData = dateResponse.getDataReceived();
		StringBuilder sbDate = new StringBuilder();
		// Characters at indexes 4 to 22 (the 19 of the pattern) are taken as the timestamp; a
		// shorter reply throws ArrayIndexOutOfBoundsException.
		for (int idx = 4; idx < 23; idx++) {
			sbDate.append((char)dateData[idx]);
		}
		status.currentTime = sdf.parse(sbDate.toString()).getTime();
		TrafficLoggerMessage mfreeResponse = send(EnumCulwayMessageTypes.MFREE, 20);
		byte[] mfreeResponseData = mfreeResponse.getDataReceived();
		StringBuilder sbMemory = new StringBuilder();
		// The MFREE reply from index 4 on, which holds MemFree's labels.
		for (int idx = 4; idx < mfreeResponseData.length; idx++) {
			sbMemory.append((char)mfreeResponseData[idx]);
		}
		String memoryStr =  sbMemory.toString();
		MemFree mem = new MemFree();
		// A reply that MemFree cannot parse leaves availableMemory unset, and the status is still
		// returned.
		try {
			mem.parse(memoryStr);
			status.availableMemory = mem.freeB;
		} catch (Exception ex) {
			
		}
		return status;
	}
	
	@Override
	public void setDateTime(long dateTime) throws Exception {
		// Date and time go as two commands, DATE with yyyy-MM-dd and TIME with HH:mm:ss, both
		// formatted from the same dateTime.
		SimpleDateFormat sdfDate = RawFmtUtils.simpleDateFormat("yyyy-MM-dd");
		String date = sdfDate.format(RawFmtUtils.newGregorianCalendar(dateTime).getTime());
		send(EnumCulwayMessageTypes.DATE, date, 20);
		SimpleDateFormat sdfTime = RawFmtUtils.simpleDateFormat("HH:mm:ss");
		String time = sdfTime.format(RawFmtUtils.newGregorianCalendar(dateTime).getTime());
		send(EnumCulwayMessageTypes.TIME, time, 20);
	}

	/**
	 * A device ID ending in N or n matches a reply containing " NB,", and one ending in S or s
	 * matches " SB,". Any other ending always gives false, which makes doConnect send SWAP.
	 */
	private boolean isLane(TrafficLoggerMessage headResponse) {
		String targetDeviceid = details.deviceID.trim();
		String responseText = new String(headResponse.getDataReceived()).trim();
		debug("targetDeviceid " + targetDeviceid);
		debug("responseText " + responseText);
		if (targetDeviceid.toUpperCase().endsWith("N")) {
			debug("Target is North");
			if (responseText.contains(" NB,")) {
				debug("Match North");
				return true;
			}
		}
		if (targetDeviceid.toUpperCase().endsWith("S")) {
			debug("Target is South");
			if (responseText.contains(" SB,")) {
				debug("Match South");
				return true;
			}
		}
		debug("Match nothing");
		return false;
	}

	
	/**
	 * The file keeps its name inside the "errors" folder, which mkdirs creates if needed.
	 */
	private void writeErrorFile(File f) {
		File errorDir = new File(f.getParentFile(),"errors");
		errorDir.mkdirs();
		File errorFile = new File(errorDir, f.getName());
		f.renameTo(errorFile);		
	}
	
	/**
	 * Used for commands that take no argument; the payload is passed on as null.
	 */
	public TrafficLoggerMessage send(EnumCulwayMessageTypes cmd, int secondsToWait) throws Exception
	{
		return send(cmd,null,secondsToWait);
	}

	public TrafficLoggerMessage send(EnumCulwayMessageTypes cmd, String payload, int secondsToWait) throws Exception
	{
		CulwayLoggerMessage message = new CulwayLoggerMessage(cmd, payload);
		
		return conn.sendMessage(message, secondsToWait * 1000);
	}
	
	
	/**
	 * Decides whether a daily download is due from the dates of this station's files in the
	 * destination folder.
	 */
	private static class CulwayFileRegistry {
		
		/**
		 * A download is due only once more than 23 whole hours have passed.
		 */
		private final int HOURS = 23;
		private final ConnectionDetails details;
		
		protected CulwayFileRegistry(ConnectionDetails details) {
			this.details = details;
		}
		
		/**
		 * Throws if the folder is missing. An empty folder always means a download is due.
		 */
		private boolean shouldDownload()  throws Exception {
			if(!details.getDestinationFolder().exists()) {
				throw new Exception("Download directory " + details.getDestinationFolder().getAbsolutePath() 
						+ " does not exist");
			}
			File[] files = details.getDestinationFolder().listFiles();
			if (files.length==0) {
				return true;
			}
			if(hoursSinceLastDownload(files)>HOURS) {
				return true;
			}
			return false;
		}
		
		/**
		 * newest stays 0 when no regular file belongs to this station, so the difference is then
		 * measured from 0.
		 */
		private int hoursSinceLastDownload(File[] files) {
			long newest=0;
			for(File f : files){
				if (!f.isFile()) {
					continue;
				}
				long date = CulwayFilename.getDate(f);
				if (isStation(f) && date>newest) {
					newest = date;
				}
			}
			return TimeUtils.hoursDifference(newest, System.currentTimeMillis());
		}
		/*
		 * The whole station ID is at position 29 of the file name, followed by a blank and the
		 * directory (CRDDownloadedFileName); shorter names hold no station ID.
		 */
		private boolean isStation(File f) {
			String station = details.clientStationId; 
			return f.getName().startsWith(station + " ", 28);
		}
	}
	
	/**
	 * Each byte is written as one char through the PrintWriter, and the finally block flushes and
	 * closes it even when printing fails.
	 */
	private void write(File f, byte[] data) throws FileNotFoundException{
		PrintWriter writer = new PrintWriter(f);
		try {
			for (int idx = 0; idx < data.length; idx++)
			{
				writer.print((char)data[idx]);
			}
		} finally {
			writer.flush();
			writer.close();
		}
	}
	
	/**
	 * Returns true as soon as any line contains the marker, so it need not be the last line. An
	 * empty file gives false.
	 */
	private boolean isValid(File f) throws IOException {
		String endMarker = "** END OF DATA";
		BufferedReader br = new BufferedReader(new FileReader(f));
		try {
			String lastLine = br.readLine();
			int lines=0;
			while (lastLine != null) {
				lines++;
				if (lastLine.contains(endMarker)) {
					return true;
				}
				lastLine = br.readLine();
			}
		} finally {
			br.close();
		}
		return false;
	}
	
}
