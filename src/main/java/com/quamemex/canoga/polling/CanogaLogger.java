/*
 * Drives a roadside traffic counter over an IP or COM-port connection chosen from the connection
 * details, sending typed request messages stamped with a one-byte unit address and decoding the
 * replies into configuration, fault data and binned traffic records. doConnect must run first: it
 * opens the connection, builds the date format, optionally checks the unit address and creates the
 * download registry, and later calls depend on all of these. A shared configuration is re-queried
 * only when it is more than a minute old, and status, file listing and the latest-records command
 * all read it. Retrieval fetches every bin segment by segment and writes a raw binary file plus
 * optional decoded and card outputs. It then records the last download in a one-line
 * comma-separated registry file, which gates the next download and predicts the next file.
 */
package com.quamemex.canoga.polling;

import com.wellalin.pollingsystem.CommandHelpItem;
import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.EnumLoggerUnits;
import com.wellalin.pollingsystem.LoggerStatus;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnection;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.vaultagemedia.apputils.ProgressMeter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class CanogaLogger extends TrafficLogger {
	
	/**
	 * Compared case-insensitively with the requested download format; on a match, retrieveData
	 * also writes the card-format file.
	 */
	private String FORMAT_CCARD = "fhwac4";
	
	/**
	 * Formats occupancy and mean speed to two decimals in the lines built by getLatestRecords.
	 */
	private DecimalFormat df2 = new DecimalFormat("0.00");

	/** milliseconds */
	private static final int TIME_OUT = 6000;
	
	public static final int VERSION = 6;
	
	/**
	 * Set in doConnect, and every message goes through it, so nothing that sends a message can run
	 * before a connection is made.
	 */
	private TrafficLoggerConnection conn = null;
	
	/**
	 * Built from the connection's time zone in doConnect and shared with the registry, so record
	 * lines, status dates and registry entries all use the same format.
	 */
	private SimpleDateFormat sdf;
	
	/**
	 * Stamped into every outgoing message by sendCanogaMessage. It stays -1 unless a remote folder
	 * supplies an address, and scanForMoreDevices overwrites it while probing.
	 */
	private byte unitAddress = -1;
	
	/**
	 * Single character sent and echoed for US customary units; 'M' below is the metric
	 * counterpart.
	 */
	private static final char UNITS_US = 'E';
	
	private static final char UNITS_METRIC = 'M';
	
	/** Converts configuration responses received from the logger */
	private CanogaConfigurationIO configurationIO = new CanogaConfigurationIO();
	
	/** The current configuration of the Canoga Logger */
	private CanogaConfiguration currentConfig = new CanogaConfiguration();

	/** Reads / writes a simple registry for downloads */
	private CanogaBinFile_LocalRegistry localFileRegistry;
			
	public CanogaLogger() {
	}
	
	@Override
	public TrafficLoggerInfo getInfo() {
		TrafficLoggerInfo result = new TrafficLoggerInfo("Canoga", "Northwind Devices", "1");
		result.setSupportedOperations(false, true);
		return result;
	}

	@Override
	protected void doConnect() throws TrafficLoggerConnectionException {
		// An IP address in the details selects the TCP/IP connection; anything else selects the
		// COM connection.
		if (super.details.isIPAddress()) {
			conn = new CanogaTCPIPConnection();
		} else {
			conn = new CanogaComConnection();
		}
		conn.connect(super.details);
		
		// The date format is created before the registry is constructed, because the registry
		// keeps this same instance.
		sdf = CanogaBinDataFileWriter.simpleDateFormat(details.timeZone);

		if (super.details.hasRemoteFolder()) {
			// The first two characters of the remote folder are parsed as a hex byte, e.g. "1F"
			// gives 0x1F = 31. This parse sits outside the try, so a bad folder name fails
			// directly.
			String fieldUnitAddress = super.details.getRemoteFolder().substring(0, 2);
			unitAddress = (byte) Integer.parseInt(fieldUnitAddress, 16);
			
			// Connect to the logger and make sure that this is correct
			try {
				// This will throw a tantrum if device id is not as expected
				int loggerUnitAddress = getUnitAddressAsByte();
				// The byte is sign-extended when compared with the int, so equal bytes match, e.g.
				// "FF" gives -1 on both sides.
				if (unitAddress != loggerUnitAddress) {
					String hexLoggerUnitAddress = Integer.toHexString(loggerUnitAddress).substring(0, 2).toUpperCase();
					EnumLanguage.throwException(EnumLanguage.DEV_INCORRECT_STATIONID, null, hexLoggerUnitAddress + " <> " +
							fieldUnitAddress);
				}
			} catch (Exception ex) {
				// Every failure inside the check, including the mismatch raised above, is reported
				// as host-not-listening with the original cause attached.
				throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.HOST_NOT_LISTENING, super.details, ex);
			}
		}
		
		// Create the local file registry (if required)
		File home = new File(super.details.getPrivateFolder(), "canoga");
		// The registry lives in a "canoga" subfolder of the private folder and is keyed by device
		// id and remote folder, so each device and address keeps its own history.
		localFileRegistry = new CanogaBinFile_LocalRegistry(home, details.deviceID, details.remoteFolder, sdf);
	}

	@Override
	public void disconnect() throws Exception {
		conn.disConnect();
	}

	@Override
	public boolean connected() {
		// Uses the engineering-units request as a cheap probe; any exception counts as
		// disconnected.
		try {
			// Just gets data so we can determine if connected or not
			getEngineeringUnits();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll)
			throws Exception {
		
		updateInternalConfiguration(currentConfig);
		
		// Always exactly one entry: the file expected from the next download.
		TrafficLoggerDataFile[] result = new TrafficLoggerDataFile[1];
		
		CanogaBinFileInfo fi = localFileRegistry.getLastDownloadFile();

		// After a prior download, the next file starts where the last one ended. Otherwise the
		// info is built straight from the configuration, with a first time of 0 and no records.
		if (fi != null) {
			result[0] = fi.deduceNext(currentConfig);
		} else {
			result[0] = new CanogaBinFileInfo(currentConfig);
		}
		
		return result;
	}

	@Override
	public LoggerStatus getLoggerStatus() throws Exception {
		updateInternalConfiguration(currentConfig);
		
		LoggerStatus result = new LoggerStatus();
		
		result.stationId = this.currentConfig.unitAddress;
		result.serialNumber = this.currentConfig.serialNumber;				
		result.firmwareVersion = this.currentConfig.getFirmwareVersion();
		result.engineeringUnits = this.currentConfig.engUnits;
		// Reports the end of the most recent bin as computed from the configuration, not a
		// separate clock reading.
		result.currentTime = this.currentConfig.exactEndTimeOfMostRecentBin();
		result.availableMemory = this.currentConfig.rV_Memory.getMemory();
		
        // If the registry cannot be read, the exception message is shown in place of the
        // last-download date rather than failing the whole status.
        try {
        	CanogaBinFileInfo fInfo = localFileRegistry.getLastDownloadFile();
        	if (fInfo != null) {
        		result.otherSetup.put(EnumLanguage.DEV_LAST_DOWNLOAD, sdf.format(fInfo.getLastRecordEndTime()));
        	}
        } catch (Exception e) {
        	result.otherSetup.put(EnumLanguage.DEV_LAST_DOWNLOAD, e.getMessage());
        }

		return result;
	}

	public String getStationId() throws Exception {
		// The first two reply bytes are turned into characters one for one, so a reply must hold
		// at least two bytes.
		TrafficLoggerMessage response = sendCanogaMessage(EnumCanogaMessageType.rW_REQUEST_PROGRAMMABLE_ADDRESS, null);
		return "" + (char)response.getDataReceived()[0] + (char)response.getDataReceived()[1];
	}
	
	/**
	 * Returns a byte (converted from first 2 chars of unit station id)
	 * 
	 * @return the station id as a byte value.
	 * @throws Exception
	 */
	public byte getUnitAddressAsByte() throws Exception {		
		// The first two station-id characters are read as hex, e.g. "1A" gives 26; non-hex
		// characters throw NumberFormatException.
		String result = getStationId().substring(0, 2);		
		return (byte) Integer.parseInt(result, 16);		
	}
	
	public void getMemory(CanogaConfiguration.rV_CanogaEEPROM result) throws Exception {
		TrafficLoggerMessage response = sendCanogaMessage(EnumCanogaMessageType.rV_REQUEST_EEPROM_USER_SPACE, null);
		// Reply bytes 4 to 7 go to X and bytes 0 to 3 to Y, each decoded as a 4-byte integer.
		result.X = CanogaUtils.bytesToInt(response.getDataReceived(), 4, 4);
		result.Y = CanogaUtils.bytesToInt(response.getDataReceived(), 0, 4);
	}
	
	public List<String> getLatestRecords(int numberOfRecs, ProgressMeter meter) throws Exception {
		
		List<String> result = new ArrayList<String>();
		// A null folder makes retrieveData write a timestamped raw file in the working directory,
		// which it deletes afterwards.
		File parentFolder = null;

		// retrieveData takes minutes: the records asked for times the bin interval
		updateInternalConfiguration(currentConfig);
		// The record count becomes minutes, e.g. 3 records of 15-minute bins ask for 45 minutes,
		// which retrieveData divides back into 3 bins. The flags leave the registry alone, delete
		// the raw file and skip per-bin progress.
		CanogaBinDataFile file = retrieveData(parentFolder, null, numberOfRecs * currentConfig.r4_binConfiguration.binIntervalMins, false, true, meter, false);
		file.convertToCanogaRecords();
				
		for (int i=0; i< file.numberOfConvertedRecords(); i++) {
			CanogaBinDataFile.CanogaRecord cr = file.getConvertedRecord(i);
			// Each line holds the bin time, then count, occupancy and mean speed for pair A and
			// then pair B.
			StringBuffer line = new StringBuffer();
			line.append(sdf.format(new Date(cr.getTime())));
			line.append("  ");
			line.append("A: ");
			line.append(cr.pair[0].getCountFromLength());
			line.append(' ');
			line.append(df2.format(cr.pair[0].occupancy));
			line.append(' ');
			line.append(df2.format(cr.pair[0].meanVehicleSpeed));
			line.append("  ");
			line.append("B: ");
			line.append(cr.pair[1].getCountFromLength());
			line.append(' ');
			line.append(df2.format(cr.pair[1].occupancy));
			line.append(' ');
			line.append(df2.format(cr.pair[1].meanVehicleSpeed));
			result.add(line.toString());
		}
			
		return result;
	}
	
	
	@Override
	protected void doRetrieveData(TrafficLoggerDataFile dataFile,
			File[] decodedOutput, String downloadFormat,
			boolean deleteAfterDownload,
			ProgressMeter meter) throws Exception {

		// -1 tells retrieveData to fetch every bin; it stays -1 when there is no registry.
		int minutesSinceLastDownload = -1;
				
		// This checks for a local file.  If it does NOT exist
		// all data is retrieved.
		if (localFileRegistry.exists()) {
			int period = this.localFileRegistry.getLastPeriodMins();
			minutesSinceLastDownload = localFileRegistry.getMinutesSinceDownload();
			if (minutesSinceLastDownload < period) {
				// Not enough time will have passed to record a new bin.
				super.throwDownloadFileFailed(dataFile.getName(), "Not enough time has passed since the last download (" +
						minutesSinceLastDownload + " < " + period + " minutes)");
			}
		}
		
		// deleteAfterDownload is passed as the reset flag, so the registry is updated only when
		// the caller asked for a delete; the raw file is kept and per-bin progress is reported.
		retrieveData(decodedOutput[0], downloadFormat, minutesSinceLastDownload, deleteAfterDownload, false, meter, true);
	}
	
	/**
	 * 
	 * @param maxMinutesToRetrieve -1 means retrieve ALL
	 * @throws Exception
	 */
	private CanogaBinDataFile retrieveData(File decodedTXTOutput, String format,
			int maxMinutesToRetrieve, boolean resetAfterDownload,
			boolean deleteRawFileAfterDownload,
			ProgressMeter meter, boolean printProgressUpdates) throws Exception {		

		// The raw binary file sits beside the decoded output with ".canoga" appended, or gets a
		// timestamped name in the working directory when there is no output file.
		File storageForBinData = null;
		if (decodedTXTOutput != null) {
			storageForBinData = new File(decodedTXTOutput.getAbsolutePath() + ".canoga");
		} else {
			storageForBinData = new File("canoga_" + System.currentTimeMillis() + ".canoga");
		}		
		
		CanogaBinDataFile file = new CanogaBinDataFile();
		file.timeOfDownload = System.currentTimeMillis();
		file.getHeader().timeZone = sdf.getTimeZone().getID();
				
		meter.action("Retrieving configuration");
		// Fills the file's own header, not the shared currentConfig, so the saved file carries the
		// configuration read for this download.
		updateInternalConfiguration(file.getHeader());
				
		try {
			meter.action("Retrieving fault data");
			getFaults(file.getFaults());
			
			// Minutes become whole bins, e.g. 50 minutes at 15-minute bins gives 3. An interval of
			// 0 or less is treated as 60. A result of 0 or -1 ends up fetching all bins, because
			// getExtendedBinDataRecordsList treats anything below 1 as all.
			int maxBinsToRetrieve = -1;
			if (maxMinutesToRetrieve > 0) {
				int binIntervalMins = file.getHeader().r4_binConfiguration.binIntervalMins;
				if (binIntervalMins <= 0) {
					binIntervalMins = 60;
				}
				maxBinsToRetrieve = maxMinutesToRetrieve / binIntervalMins;
			}			
			meter.action("Retrieving " + ((maxBinsToRetrieve > 0) ? Integer.toString(maxBinsToRetrieve) : "all") + " bins of traffic data");
			// Per-bin progress goes to the meter only when printProgressUpdates is set.
			getExtendedBinDataRecordsList(file, maxBinsToRetrieve, printProgressUpdates ? meter : null);
						
		} finally {
			// Runs on success and on failure, so partly fetched bins are still written. An
			// exception then propagates after the writes, and the registry is not updated.
			CanogaBinDataFileWriter writer = new CanogaBinDataFileWriter();
			// This could be called if if there is an error partway through, AND
			// it could be called if there is a normal return.
			writer.printBinaryTrafficFile(file, storageForBinData);
			if (decodedTXTOutput != null) {
				meter.action("Converting data: " + decodedTXTOutput.getAbsolutePath());					
				// This will convert to decoded output
				writer.printDecodedFile(file, decodedTXTOutput);
				// If required also convert to the card format (FHWA C4 format)
				if ((format != null) && format.equalsIgnoreCase(FORMAT_CCARD)) {
					// Card output needs 60-minute bins; with any other interval only a meter
					// message is shown and no exception is raised.
					if (file.getHeader().r4_binConfiguration.binIntervalMins == 60) {
						File cCard = new File(decodedTXTOutput.getAbsolutePath() + ".cls");
						writer.printFHWAC4(details.clientStationId, file, cCard);
					} else {
						meter.action("Error! Cannot convert to Card format because the collection period is not 60 minutes");
					}
				}
			}
		}		

		if (resetAfterDownload) {		
			// The registry entry comes from the header, plus the raw file's size and last-modified
			// time as the download time.
			CanogaBinFileInfo fileInfo = new CanogaBinFileInfo(file.getHeader());
			fileInfo.fileSize = storageForBinData.length();
			fileInfo.downloadedAt = storageForBinData.lastModified();
			this.localFileRegistry.write(fileInfo);
		}
		
		if (deleteRawFileAfterDownload) {			
			storageForBinData.delete();
		}
		
		return file;
	}

	@Override
	public void setStationId(String value) throws Exception {
		// Two characters are sent as they are, and one character is sent after a leading zero
		// byte. An empty string fails on charAt, and anything longer than two characters raises a
		// bad-response error.
		if (value.length() <= 2) {
			byte[] data;
			// If not 2 chars the value is padded here.
			if (value.length() == 2) {
				data = new byte[] {(byte) value.charAt(0), (byte) value.charAt(1)};
			} else {
				data = new byte[] {0, (byte) value.charAt(0)};
			}
			TrafficLoggerMessage result = sendCanogaMessage(EnumCanogaMessageType.rW_SET_PROGRAMMABLE_ADDRESS, data);
			// A reply of "00" (two 0x30 bytes) is treated as the logger rejecting the value.
			if ((result.getDataReceived()[0] == 0x30) && (result.getDataReceived()[1] == 0x30)) {
				throwInvalidResponse(result, "invalid value '" + value + "'");
			}
		} else {
			EnumLanguage.throwException(EnumLanguage.DEV_BAD_RESPONSE, null, value);
		}
	}

	@Override
	public void setEngineeringUnits(EnumLoggerUnits type)
			throws Exception {
		TrafficLoggerMessage response;
		// Sends 'E' or 'M', and the reply's first byte must echo the same character.
		response = sendCanogaMessage(EnumCanogaMessageType.xU_SET_ENGINEERING_UNITS,
				new byte[] {(byte) (type == EnumLoggerUnits.US_CUSTOMARY ? UNITS_US : UNITS_METRIC)});
		switch (type) {
		case US_CUSTOMARY:
			if (response.getDataReceived()[0] != UNITS_US) {
				throwInvalidResponse(response, Character.toString(UNITS_US));
			}
			break;
		case METRIC:
			if (response.getDataReceived()[0] != UNITS_METRIC) {
				throwInvalidResponse(response, Character.toString(UNITS_METRIC));
			}
			break;
		}
	}
	
	/**
	 * Sends one request per setting in a fixed order. The timestamp is set last, so a failure
	 * partway leaves the old timestamp and the next update retries the whole query.
	 */
	private void queryInternalConfiguration(CanogaConfiguration header)
			throws Exception {
		header.unitAddress = getStationId();
		header.serialNumber = getSerialNumber();
		header.setFirmwareVersion(getFirmwareVersion());		
		header.engUnits = getEngineeringUnits();		
		getMemory(header.rV_Memory);

		getBinningStatusAndConfiguration(header.r5_binningStatus, header.r4_binConfiguration);

		getSpeedAndLengthBinningSelections(header.speedAndLengthBinningSelection);
		getSpeedBinBoundaries(true, header.speedBinBounds[0]);
		getSpeedBinBoundaries(false, header.speedBinBounds[1]);
		
		getLengthBinBoundaries(true, header.lengthBinBounds[0]);
		getLengthBinBoundaries(false, header.lengthBinBounds[1]);	

		header.timeThisConfigurationWasObtained = System.currentTimeMillis();		
	}
	
	private void updateInternalConfiguration(CanogaConfiguration c) throws Exception {
		// Refresh when the configuration is older than 60 seconds
		if (System.currentTimeMillis() - c.timeThisConfigurationWasObtained > 60000) {
			// Refresh the configuration
			queryInternalConfiguration(c);
		}		
	}

	public EnumLoggerUnits getEngineeringUnits() throws Exception {
		TrafficLoggerMessage response = sendCanogaMessage(EnumCanogaMessageType.xU_GET_ENGINEERING_UNITS, null);
		// Any other first byte goes to throwInvalidResponse; null is returned only if that call
		// returns normally.
		if (response.getDataReceived()[0] == UNITS_US) {
			return EnumLoggerUnits.US_CUSTOMARY;
		} else if (response.getDataReceived()[0] == UNITS_METRIC) {
			return EnumLoggerUnits.METRIC;
		} else {
			throwInvalidResponse(response, "E or M");
		}
		return null;
	}

	/**
	 * Widens each byte to a char one for one, with no charset decoding.
	 */
	private String toString(final byte[] dataReceived) {
		StringBuilder sb = new StringBuilder();
		for (int idx = 0; idx < dataReceived.length; idx++) {
			sb.append((char)dataReceived[idx]);
		}
		return sb.toString();
    }

	public String getFirmwareVersion() throws Exception {
		TrafficLoggerMessage response = sendCanogaMessage(EnumCanogaMessageType.rB_REQUEST_FIRMWARE_VERSION, null);
		return toString(response.getDataReceived());
	}
	
	/**
	 * The constant names double as the command ids that runExtendedCommand matches and the help
	 * lists.
	 */
	public enum ExtCommands {

		scan("Scan for more devices"),
		reset("Reset device"),
		lastrec("Gets the latest record in the Canoga");
		
		private String desc;
		
		private ExtCommands(String d) {
			desc = d;
		}
		
		public String getId() {
			return name();
		}
		
		public String getDescription() {
			return desc;
		}
	}
	
	/**
	 * @return typically a String or a List.
	 */
	@Override
	public Object runExtendedCommand(String[] command, ProgressMeter meter) throws Exception {
		
		if (command[0].equals(ExtCommands.scan.getId())) {
			return scanForMoreDevices(meter);
			
		} else if (command[0].equals(ExtCommands.reset.getId())) {
			resetDevice();
			return "ok";
			
		} else if (command[0].equals(ExtCommands.lastrec.getId())) {
			// Falls back to one record when the second argument is missing or not a number.
			int numberOfrecs = 1;
			try {
				numberOfrecs = Integer.parseInt(command[1]);
			} catch (Exception e) {
				// keep the default of one record
			}
			return getLatestRecords(numberOfrecs, meter);
			
		} else {
			// Raw message of the form "type,data", good for testing
			String[] message = command[0].split(",");
			byte[] type = new byte[message[0].length()];
			for (int idx = 0; idx < message[0].length(); idx++) {
				type[idx] = (byte) message[0].charAt(idx);
			}
			byte[] data = new byte[0];
			if (message.length > 1) {
				data = new byte[message[1].length()];
				for (int idx = 0; idx < message[1].length(); idx++) {
					data[idx] = (byte) message[1].charAt(idx);
				}
			}
			TrafficLoggerMessage response = sendCanogaMessage(EnumCanogaMessageType.NONE.decodeType(type), data);
			return toString(response.getDataReceived());
		}
	}
	
	@Override
	public void getExtendedCommandHelp(List<CommandHelpItem> result) throws Exception {
		// Adds one help item per command, in declaration order.
		for (ExtCommands ec : ExtCommands.values()) {
			result.add(new CommandHelpItem(ec.getId(), ec.getDescription()));
				}
	}
	
	public String getSerialNumber() throws Exception {
		TrafficLoggerMessage response = sendCanogaMessage(EnumCanogaMessageType.rA_REQUEST_SERIAL_NUMBER, null);
		return toString(response.getDataReceived());
	}

	@Override
	public String[] getLoggerSetup() throws Exception {
		// Always queries a fresh configuration instead of using the cached one.
		CanogaConfiguration config = new CanogaConfiguration();
		this.queryInternalConfiguration(config);
		String[] result = new String[4];
		result[0] = "intmins=" + config.r4_binConfiguration.binIntervalMins;
		result[1] = "timereset=" + sdf.format(new Date(config.getTimeAtLoggerReset()));
		result[2] = "timeend=" + config.r4_binConfiguration.binEndTime_Ticks;
		// Reports only the first entry of the bin-enabled flags.
		result[3] = "enabled=" + config.r4_binConfiguration.binEnabled[0];
		return result;
	}

	public void resetDevice() throws Exception {
		sendCanogaMessage(EnumCanogaMessageType.rG_RESET_UNIT, null);
	}
	
	/**
	 * This will scan a range of device id's and return those that didn't mess up.  It's slow.
	 * @param meter for updating progress
	 * @return a list of the station ids received
	 * @throws Exception
	 */
	public ArrayList<String> scanForMoreDevices(ProgressMeter meter) throws Exception {

		ArrayList<String> result = new ArrayList<String>();
		
		// The saved address is put back in the finally block, so later messages go to the original
		// unit even if scanning fails.
		byte currentUnitAddress = unitAddress;
		try {
			int count = 0;
			// Every address is probed with the address request. A device that does not answer
			// costs up to the full timeout, which is why scanning is slow.
			for (byte idx = Byte.MIN_VALUE; idx < Byte.MAX_VALUE; idx++) {
				unitAddress = idx;
				try {
					TrafficLoggerMessage response = sendCanogaMessage(EnumCanogaMessageType.rW_REQUEST_PROGRAMMABLE_ADDRESS, null);
					result.add("" + (char)response.getDataReceived()[0] + (char)response.getDataReceived()[1]);
				} catch (Exception e) {
					// This will happen for every missed dev id
				}
				count++;
				meter.progress(count);
			}
		} catch (Exception e) {
			// should never get here
			return result;
		} finally {
			unitAddress = currentUnitAddress;
		}
		return result;
	}

	/**
	 * Raises the shared bad-response error, with the expected value as its detail.
	 */
	private void throwInvalidResponse(TrafficLoggerMessage response, String expected) throws Exception {
		EnumLanguage.throwException(EnumLanguage.DEV_BAD_RESPONSE, null, expected);
	}
	
	/**
	 * true asks for the 'A' set and false for 'B'; callers store A at index 0 and B at index 1.
	 */
	private void getSpeedBinBoundaries(boolean aOrB, CanogaConfiguration.xB_CanogaSpeedBinBoundaries result) throws Exception {
		TrafficLoggerMessage response = sendCanogaMessage(EnumCanogaMessageType.xB_GET_SPEED_BIN_BOUNDARIES,
				new byte[] {(byte) (aOrB ? 'A' : 'B')});
		configurationIO.toSpeedBinBoundaries(response.getDataReceived(), result);
	}
	
	private void getLengthBinBoundaries(boolean aOrB, CanogaConfiguration.xC_CanogaLengthBinBoundaries result) throws Exception {
		TrafficLoggerMessage response = sendCanogaMessage(EnumCanogaMessageType.xC_GET_LENGTH_BIN_BOUNDARIES,
				new byte[] {(byte) (aOrB ? 'A' : 'B')});
		configurationIO.toLengthBinBoundaries(response.getDataReceived(), result);
	}	
		

	/**
	 * 
	 * @param maxBins will be limited by totalBinsAvailableToRead
	 * @throws Exception
	 */
	private void getExtendedBinDataRecordsList(CanogaBinDataFile file, int maxBins, ProgressMeter meter) throws Exception {
		
		char numberOfBinsToGet = '1';
		// ASCII "0000011" means bin 0, segment 1, one bin, the same layout as the requests below.
		// Its reply supplies the totals of bins and segments.
		byte[] messageData = new byte[] {0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x31};
		// Start with just the first one to find out how many there are 
		TrafficLoggerMessage response = sendCanogaMessage(EnumCanogaMessageType.xI_GET_TMC_EXTENDED_BIN_RECORDS, messageData);
		ExtendedBinDataRecord binDataRecord = new ExtendedBinDataRecord();
		binDataRecord.decodeFromMessageBytes(response.getDataReceived());

		// Below 1 or above the available count means all available bins, e.g. -1 with 40 available
		// gives 40.
		if (maxBins < 1 || maxBins > binDataRecord.totalBinsAvailableToRead) {
			maxBins = binDataRecord.totalBinsAvailableToRead;
		}
		
		// Calculate the number of requests that need to be sent
		// Note: Each bin with associated segments counts as 1 towards maxBins
		int totalIterations = maxBins * binDataRecord.totalNumberOfSegments;
		int currentIteration = 0;
		
		for (int numBins = 0; numBins < maxBins; numBins++) {
			for (int segmentPart = 0; segmentPart < binDataRecord.totalNumberOfSegments; segmentPart++) {
				// Bin number as 4 hex digits, segment number as 2, then one bin
				messageData = String.format("%04X%02X1", numBins, segmentPart + 1).getBytes("US-ASCII");
				response = sendCanogaMessage(EnumCanogaMessageType.xI_GET_TMC_EXTENDED_BIN_RECORDS, messageData);
				binDataRecord = new ExtendedBinDataRecord();
				binDataRecord.decodeFromMessageBytes(response.getDataReceived());
				file.addBinDataRecord(binDataRecord);
				currentIteration++;
			}
			if (meter != null) {
				// Updated once per bin, e.g. after 10 of 40 bins with 3 segments, 30/120 gives 25
				// percent.
				double percentComplete = (100.0 * (double)currentIteration / (double)totalIterations);
				meter.progress((int)percentComplete);
			}
		}
		
		if (meter != null) {
			// Clears the action text once the transfer is finished.
			meter.action("");
		}
	}
	
	private void getBinningStatusAndConfiguration(BinningStatus r5, CanogaConfiguration.r4_CanogaBinConfiguration r4) throws Exception {

		// The time is taken before the request and handed to the decoder along with the status
		// reply.
		long timeOfReading = System.currentTimeMillis();
		TrafficLoggerMessage response = sendCanogaMessage(EnumCanogaMessageType.r5_REQUEST_BINNING_STATUS, null);
		configurationIO.toBinningStatus(response.getDataReceived(), timeOfReading, r5);

		response = sendCanogaMessage(EnumCanogaMessageType.r4_REQUEST_BINNING_CONFIG, null);
		configurationIO.toCanogaBinConfiguration(response.getDataReceived(), r4);
	}
			
	private void getFaults(CanogaFaults rJ) throws Exception {
		
		TrafficLoggerMessage response;
        response = sendCanogaMessage(EnumCanogaMessageType.rJ_REQUEST_FAULTS, null);
        rJ.setFromData(response.getDataReceived());        
	}
	
	@SuppressWarnings("unused")
	private void getSpeedLengthPairConfig(CanogaConfiguration.xD_SpeedLengthPairConfiguration result) throws Exception {
		TrafficLoggerMessage response = sendCanogaMessage(EnumCanogaMessageType.xD_GET_SPEED_LENGTH_PAIR_CONFIG, null);
		configurationIO.toSpeedLengthPairConfiguration(response.getDataReceived(), result);		
	}
	
	private void getSpeedAndLengthBinningSelections(CanogaConfiguration.xG_CanogaSpeedAndLengthBinningSelections[] result) throws Exception {
		TrafficLoggerMessage response = sendCanogaMessage(EnumCanogaMessageType.xG_GET_SPEED_AND_LENGTH_BINNING_SELECTIONS, null);
		configurationIO.toSpeedAndLengthBinningSelections(response.getDataReceived(), result);		
	}
	
	/**
	 * Null data becomes an empty array. The current unitAddress is read on every call, which is
	 * how scanning retargets messages.
	 */
	private TrafficLoggerMessage sendCanogaMessage(EnumCanogaMessageType type, final byte[] data) throws Exception {
		TrafficLoggerMessage messageToSend;
		byte[] theData = data;
		if (theData == null) {
			theData = new byte[] {};
		}
		messageToSend = new CanogaMessage(unitAddress, type, theData);
		return conn.sendMessage(messageToSend, TIME_OUT);
	}
	
	/**
	 * Handles information on when bins were last downloaded.
	 * lastRecordTime, firstRecordTime, lastRecordPeriodMins, downloadTime, #recs, file size
	 */
	private class CanogaBinFileInfo implements TrafficLoggerDataFile {

		/**
		 * Start of the first record in the file; 0 when built straight from a configuration.
		 */
		private long firstRecordStartTime;
		
		/** UNIX time the last record begins */
		public long lastRecordStartTime;
		
		/**
		 * Necessary to calculate the exact time of the last record.  It should not be
		 * calculated by counting the number of records and adding to startTime since
		 * period can change, and that causes confusion.
		 */
		private int lastRecordPeriodMins;
		
		/** DATE of download */
		private long downloadedAt;
		
		/** Number of records */
		private long numberOfRecs;
		
		/**
		 * Size of the raw file in bytes; in a deduced info it is an estimate.
		 */
		private long fileSize;
		
		public CanogaBinFileInfo() {
		}

		/**
		 * Takes the last record start from the most recent bin, the period from the bin interval,
		 * and the download time from when the configuration was read.
		 */
		public CanogaBinFileInfo(CanogaConfiguration config) {
			this.firstRecordStartTime = 0;
			this.lastRecordStartTime = config.exactStartTimeOfMostRecentBin();
			this.lastRecordPeriodMins = config.r4_binConfiguration.binIntervalMins;		
			this.downloadedAt = config.timeThisConfigurationWasObtained;
			this.numberOfRecs = 0;
			this.fileSize = 0;
		}
		
		@Override
		public String getFileType() {
			return "dat";
		}

		@Override
		public long getFirstDate() {
			return firstRecordStartTime;
		}
		
		public long getLastRecordEndTime() {
			// Start plus one period, e.g. a 15-minute period adds 900000 ms.
			return lastRecordStartTime + (lastRecordPeriodMins * 60 * 1000);
		}
		
		public long getFileSpanMSec() {
			// Measured from the first record's start to the last record's start, so it leaves out
			// the last record's own period.
			return (lastRecordStartTime - firstRecordStartTime);
		}

		@Override
		public String getName() {
			// The name is the last record's start time in milliseconds, written as decimal text.
			return Long.toString(lastRecordStartTime);
		}
		
		@Override
		public int numberOfRecords() {
			return (int) numberOfRecs;
		}

		@Override
		public long size() {
			return fileSize;
		}
		
		/**
		 * fileSize divided by record count in long arithmetic, so it truncates, e.g. 1000 bytes
		 * over 3 records gives 333. No records gives 1.
		 */
		private double sizePerRec() {
			if (this.numberOfRecs > 0) {
				return (fileSize / this.numberOfRecs);			
			}
			// this prevents a divide by zero
			return 1;
		}
		
		/**
		 * The new info starts where this one ended. Records are counted as span divided by
		 * interval, floored, e.g. an end at 10:15 with the newest 15-minute bin starting at 11:00
		 * gives 3. Size is then bytes per record times that count.
		 */
		public CanogaBinFileInfo deduceNext(CanogaConfiguration config) {
			CanogaBinFileInfo result = new CanogaBinFileInfo(config);
			result.firstRecordStartTime = this.getLastRecordEndTime();
			// This will be an estimate
			// Careful of rounding errors!  This always floors!!
			result.numberOfRecs = result.getFileSpanMSec() / config.r4_binConfiguration.binIntervalMSecs();
			// This will be an estimate too (truncated to an integer)
			result.fileSize = (int)(sizePerRec() * result.numberOfRecs);
			return result;
		}

		@Override
		public int numberOfLandedFiles() {
			return 1;
		}

	}
	
	/**
	 * Reads and writes the details of the last downloaded file
	 */
	private class CanogaBinFile_LocalRegistry {
		private File localFolder;
		private String defaultStationId;
		private String optionalUnitAddress;
		private SimpleDateFormat s;
		
		/**
		 * mkdirs runs at construction, so the folder exists before any read or write.
		 */
		public CanogaBinFile_LocalRegistry(File home, final String defaultStationId, final String optionalUnitAddress, SimpleDateFormat s) {
			this.localFolder = home;
			this.localFolder.mkdirs();
			this.defaultStationId = defaultStationId;
			this.optionalUnitAddress = optionalUnitAddress;
			this.s = s;
		}
		
		/**
		 * The file is named "<deviceId>_<remoteFolder>.txt", or "<deviceId>_.txt" when there is no
		 * remote folder.
		 */
		private File getCurrentRegistryFile() {
			StringBuffer fileName = new StringBuffer();
			fileName.append(defaultStationId);
			fileName.append('_');
			if (optionalUnitAddress != null) {
				fileName.append(optionalUnitAddress);
			}
			fileName.append(".txt");
			return new File(localFolder, fileName.toString());
		}
		
		/**
		 * Returns details of the LAST downloaded file
		 * 
		 * @return null if no prior download
		 */
		public CanogaBinFileInfo getLastDownloadFile() {
			// Returns null when there is no file. If the file is empty or parsing stops partway,
			// the parsed fields are kept and the rest stay zero.
			CanogaBinFileInfo result = null;
			File f = this.getCurrentRegistryFile();
			if (f.exists()) {
				result = new CanogaBinFileInfo();
				try {
					BufferedReader reader = new BufferedReader(new FileReader(f));
					try {
						// The line holds the last start, first start, period, download time,
						// record count and size, with the dates written in the shared date format.
						StringTokenizer st = new StringTokenizer(reader.readLine(), ",");
						result.lastRecordStartTime = s.parse(st.nextToken()).getTime();
						result.firstRecordStartTime = s.parse(st.nextToken()).getTime();
						result.lastRecordPeriodMins = Integer.parseInt(st.nextToken());
						result.downloadedAt = s.parse(st.nextToken()).getTime();
						result.numberOfRecs = Long.parseLong(st.nextToken());
						result.fileSize = Integer.parseInt(st.nextToken());						
					} finally {
						reader.close();
					}
				} catch (Exception e) {
					// unreadable registry; keep what was parsed
				}
				
			}
			return result;
		}
		
		/**
		 * Get the number of minutes since the last bin start time (if available)
		 */
		public int getMinutesSinceDownload() {
			// This will be rounded down to the nearest minute (i.e. seconds and milliseconds are ignored...)
			long time = System.currentTimeMillis() - (this.getLastDownloadFile().lastRecordStartTime);
			return (int) Math.floor(time / (60.0 * 1000.0));
		}
		
		public int getLastPeriodMins() {
			// Also needs an existing registry; doRetrieveData calls both methods only after
			// exists() is true.
			return this.getLastDownloadFile().lastRecordPeriodMins;
		}
		
		public boolean exists() {
			return getCurrentRegistryFile().exists();
		}
		
		private void write(CanogaBinFileInfo fileInfo) {
			File f = this.getCurrentRegistryFile();
			try {
				// Overwrites the file with a single line, in the same field order that
				// getLastDownloadFile reads back. Dates keep only what the shared date format
				// holds.
				PrintWriter pw = new PrintWriter(new FileWriter(f));
				try {					
					// Separate by commas
					pw.print(s.format(new Date(fileInfo.lastRecordStartTime)));
					pw.print(',');
					pw.print(s.format(new Date(fileInfo.firstRecordStartTime)));
					pw.print(',');
					pw.print(fileInfo.lastRecordPeriodMins);
					pw.print(',');
					pw.print(s.format(new Date(fileInfo.downloadedAt)));
					pw.print(',');
					pw.print(fileInfo.numberOfRecs);
					pw.print(',');
					pw.print(fileInfo.fileSize);
					pw.flush();
				} finally {
					pw.close();
				}
			} catch (Exception e) {
				// registry is optional; ignore write failures
			}
		}
		
	}

}
