/*
 * Talks to a traffic counter over an IP connection and turns its text replies into file listings,
 * downloaded files and a status record. doConnect must run first: it opens the connection, logs
 * on, and stores the counter type and firmware version that the other methods depend on.
 * getDataFilesWaiting uses the firmware version to choose which fields exist in the directory
 * reply. doRetrieveData requests one file by id, and downloadXModem then collects it in 128-byte
 * blocks. Most reply fields are ASCII hex digits at fixed offsets, read by hexToDec, so each
 * parser has to advance its offset by exactly each field's width.
 */
package com.oblario.polling;

import com.deus.wim.ird.ubf.EnumDateFormat;
import com.deus.wim.ird.ubf.EnumStorageModeOfFile;
import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.LoggerStatus;
import com.wellalin.pollingsystem.PollingFilenameConvention;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.traffic.common.TimeUtils;
import com.vaultagemedia.apputils.ProgressMeter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PhoenixPollingLogger extends TrafficLogger {
	/**
	 * Compared with single reply bytes to read flag fields; twoAsHex serves the same purpose in
	 * getLoggerStatus2.
	 */
	private final int oneAsHex = 49;
	private final int twoAsHex = 50;
	/**
	 * Parses the 10-character date at the end of the logon reply.
	 */
	private final SimpleDateFormat sdf;
	/**
	 * Timeout passed to every sendMessage call in this class.
	 */
	private static final long timeOut = 90000;
	/**
	 * Stays null until doConnect runs, so disconnect and connected must only be called after a
	 * connect.
	 */
	private PhoenixIPConnection conn = null;

	/**
	 * Set from the logon reply; getDataFilesWaiting reads it to choose the directory layout.
	 */
	private EnumPhoenixFirmwareVersion firmwareVersion;
	private EnumDiamondCounterType counterType;
	/**
	 * Raw three-digit version number, for example 101, which getLoggerStatus shows as 1.01.
	 */
	private int fVversion;

	public PhoenixPollingLogger() {
		sdf = TimeUtils.simpleDateFormat("yyyy/MM/dd");
	}

	public TrafficLoggerInfo getInfo() {
		TrafficLoggerInfo result = new TrafficLoggerInfo("Phoenix", "Diamond Traffic v3-v5", "1.2");
		result.setSupportedOperations(false, true);
		result.supports_getLoggerStatus = true;
		return result;
	}

	/**
	 * Sends nothing until the 10 second pause has passed; an interrupt only shortens that pause,
	 * and the logon still goes ahead.
	 */
	protected void doConnect() throws TrafficLoggerConnectionException {
		conn = new PhoenixIPConnection();
		conn.connect(details);

		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			// DO NOTHING
		}

		PhoenixMessage login = new PhoenixMessage(EnumPhoenixMessageType.logon);
		try {
			// Any failure from here on, whether sending, an unknown counter code or a malformed
			// field, is reported as HOST_NOT_LISTENING.
			PhoenixMessage response = (PhoenixMessage) conn.sendMessage(login, timeOut);
			byte[] data = response.getDataReceived();
			// Logon reply layout: one skipped byte, a 3-character counter code, one skipped byte,
			// 3 decimal version digits, a custom code byte, a main-board byte and a 10-character
			// date.
			int idx = 1;// skip first byte

			String counterStr = new String(data, idx, 3);
			// valueOf throws on a code with no matching constant, and the catch below turns that
			// into a connection failure.
			counterType = EnumDiamondCounterType.valueOf(counterStr);
			idx += 3;
			idx++;
			//
			int fv = fVversion = decToDec(data, idx, 3);
			// For example, "305" gives fv 305 and majorV 3, and fromMV(3) picks the layout enum.
			int majorV = fv / 100;// 1.01 - fv 101
			firmwareVersion = EnumPhoenixFirmwareVersion.fromMV(majorV);
			// The connection is given the version only after a successful logon.
			conn.setVersion(firmwareVersion);
			idx += 3;
			//
			@SuppressWarnings("unused")
			char customVersionCode = (char) data[idx];
			idx++;
			@SuppressWarnings("unused")
			boolean isMDKMainBoard = data[idx] == '_';
			idx++;
			@SuppressWarnings("unused")
			long now = sdf.parse(new String(data, idx, 10)).getTime();

		} catch (Exception e) {
			throw new TrafficLoggerConnectionException(
					TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.HOST_NOT_LISTENING,
					details, e);
		}

	}

	public void disconnect() throws Exception {
		conn.disConnect();
	}

	@Override
	public boolean connected() {
		return conn.connected();
	}

	@Override
	protected void doRetrieveData(TrafficLoggerDataFile dataFile, File[] storageFile, String downloadFormat,
			boolean deleteAfterDownload, ProgressMeter meter) throws Exception {

		// The file must be a PhoenixDataFile, as returned by getDataFilesWaiting.
		PhoenixDataFile df = (PhoenixDataFile) dataFile;
		int fileid = df.getFileIDAsHex();
		// Sends the id as two hex characters; see intTo2DightArray for how short and long ids are
		// encoded.
		byte[] encoded = intTo2DightArray(fileid);
		PhoenixMessage getFile = new PhoenixMessage(EnumPhoenixMessageType.retrievedata, encoded);
		PhoenixMessage file = (PhoenixMessage) conn.sendMessage(getFile, timeOut);
		byte[] payload = file.getDataReceived();
		@SuppressWarnings("unused")
		int unknown = hexToDec(payload, 5, 6);
		// Only the first storage file is written; downloadFormat, deleteAfterDownload and meter
		// are not read here.
		File binFileOnDisk = storageFile[0];
		@SuppressWarnings("unused")
		boolean result = downloadXModem(binFileOnDisk, dataFile.size());

	}

	@Override
	public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception {
		// The first five reply bytes are a header and are skipped.
		int startPos = 5;// ignore header
		PhoenixMessage listFiles = new PhoenixMessage(EnumPhoenixMessageType.getfiledirectorycomplete);
		PhoenixMessage files = (PhoenixMessage) conn.sendMessage(listFiles, timeOut);
		byte[] payload = files.getDataReceived();

		// The RAM file count is two hex characters, so "0A" gives 10.
		int totalFilesRAM = hexToDec(payload, startPos, 2);
		startPos += 2;
		int totalFilesMMC = 0;
		// Firmware other than v2 has an extra two-character field here, which is skipped.
		if (firmwareVersion != EnumPhoenixFirmwareVersion.v2) {
			hexToDec(payload, startPos, 2);// should ignore this value
			startPos += 2;
		}
		//
		if (firmwareVersion == EnumPhoenixFirmwareVersion.v5) {
			// v 5
			startPos += 2;
		}
		//
		@SuppressWarnings("unused")
		boolean lastFileIsOpen = false;
		// On v2 the open-file flag comes one byte later than on the other versions.
		if (firmwareVersion == EnumPhoenixFirmwareVersion.v2) {
			startPos++;// v2 has an extra byte before the flag
			lastFileIsOpen = payload[startPos] == oneAsHex;
			startPos++;
		} else {
			lastFileIsOpen = payload[startPos] == oneAsHex;
			startPos++;

		}
		//
		@SuppressWarnings("unused")
		int freeSpace = hexToDec(payload, startPos, 6);
		startPos += 6;
		//
		if (firmwareVersion != EnumPhoenixFirmwareVersion.v2) {
			// On v2 this block is skipped and totalFilesMMC stays 0.
			totalFilesMMC = hexToDec(payload, startPos, 4);
			startPos += 4;
			// should ignore this value
			@SuppressWarnings("unused")
			int freeBlocksMMC = hexToDec(payload, startPos, 4);
			startPos += 4;
			if (firmwareVersion == EnumPhoenixFirmwareVersion.v5) {
				// v 5
				startPos += 4;
			}
			//
			@SuppressWarnings("unused")
			int maxNumFileMMC = hexToDec(payload, startPos, 6);
			// should ignore this value
			startPos += 6;
			@SuppressWarnings("unused")
			int freeSpaceMMC = hexToDec(payload, startPos, 6);
			startPos += 6;
		}

		//
		int totalFiles = totalFilesRAM + totalFilesMMC;
		ArrayList<PhoenixDataFile> unretrievedFiles = new ArrayList<>();
		// Records are parsed back to back, so a wrong width in any field shifts every later
		// record.
		for (int idx = 0; idx < totalFiles; idx++) {
			// The station-id width comes from the firmware enum.
			String fileSiteID = new String(payload, startPos, firmwareVersion.getF00StationIDLen());
			// if station ID is blank it is padded by spaces
			fileSiteID = fileSiteID.trim();
			//
			boolean storageMode = false;
			startPos += firmwareVersion.getF00StationIDLen();
			if (firmwareVersion != EnumPhoenixFirmwareVersion.v2) {
				storageMode = (payload[startPos] == oneAsHex);
				startPos++;
				if (firmwareVersion == EnumPhoenixFirmwareVersion.v5) {
					// v 5
					startPos++;
				}
				@SuppressWarnings("unused")
				int deviceFileNumber = hexToDec(payload, startPos, 2);
				startPos += 2;
			}
			//
			int size = hexToDec(payload, startPos, 6);
			startPos += 6;
			//
			boolean retrived = false;
			// Where the retrieved flag sits depends on the version: v2 and v5 skip one byte before
			// it, v3 and v4 read it at once, and the shared increment below then steps past it.
			if (firmwareVersion == EnumPhoenixFirmwareVersion.v2) {
				startPos++;
				retrived = payload[startPos] == oneAsHex;
			} else if (firmwareVersion == EnumPhoenixFirmwareVersion.v3) {
				retrived = (payload[startPos] == oneAsHex);
			} else if (firmwareVersion == EnumPhoenixFirmwareVersion.v4) {
				retrived = payload[startPos] == oneAsHex;
			} else if (firmwareVersion == EnumPhoenixFirmwareVersion.v5) {
				startPos++;
				retrived = payload[startPos] == oneAsHex;
			}
			startPos++;
			//
			int[] startMdyhm = new int[5];
			int startIdx = 0;
			// -1 to change to java month (0-11, but device is 1-12)
			startMdyhm[startIdx++] = hexToDec(payload, startPos, 2) - 1;
			startPos += 2;
			startMdyhm[startIdx++] = hexToDec(payload, startPos, 2);
			startPos += 2;
			// Only two year digits are sent; fixY2K widens them.
			startMdyhm[startIdx++] = TimeUtils.fixY2K(hexToDec(payload, startPos, 2));
			startPos += 2;
			startMdyhm[startIdx++] = hexToDec(payload, startPos, 2);
			startPos += 2;
			startMdyhm[startIdx++] = hexToDec(payload, startPos, 2);
			startPos += 2;
			//
			int[] endMdyhm = new int[5];
			int endIdx = 0;
			endMdyhm[endIdx++] = hexToDec(payload, startPos, 2) - 1;
			startPos += 2;
			endMdyhm[endIdx++] = hexToDec(payload, startPos, 2);
			startPos += 2;
			endMdyhm[endIdx++] = TimeUtils.fixY2K(hexToDec(payload, startPos, 2));
			startPos += 2;
			endMdyhm[endIdx++] = hexToDec(payload, startPos, 2);
			startPos += 2;
			endMdyhm[endIdx++] = hexToDec(payload, startPos, 2);
			startPos += 2;
			// idx + 1 passes the record's one-based position in the directory.
			PhoenixDataFile df = new PhoenixDataFile(fileSiteID, size, storageMode, retrived, startMdyhm, endMdyhm,
					idx + 1);
			// Files already retrieved are dropped. The last record is also dropped when the
			// directory said the last file is open.
			if (!df.hasBeenRetrieved()) {
				if (idx + 1 < totalFiles) {
					// return all but last
					unretrievedFiles.add(df);
				} else {
					// final file
					if (!lastFileIsOpen) {
						unretrievedFiles.add(df);
					}
				}
			}

		}
		PhoenixDataFile[] result = new PhoenixDataFile[unretrievedFiles.size()];
		unretrievedFiles.toArray(result);
		return result;
	}

	@Override
	public PollingFilenameConvention getDefaultNamingConvention() {
		return new PhoenixDataFileName();
	}

	@Override
	public LoggerStatus getLoggerStatus() throws Exception {
		LoggerStatus result = new LoggerStatus();
		// Needs counterType and fVversion from doConnect; for example, 305 appears as "3.05" after
		// the counter type and a colon.
		result.firmwareVersion = counterType.getCounterType() + ":" + Double.toString(fVversion / 100.0);
		// retrieve Site Sfg
		PhoenixMessage setup_sysconfig = new PhoenixMessage(EnumPhoenixMessageType.get_setup_information_sysconfig);
		PhoenixMessage setup_sysconfig_response = (PhoenixMessage) conn.sendMessage(setup_sysconfig, timeOut);
		byte[] payload = setup_sysconfig_response.getDataReceived();
		// The status reply also starts with a five-byte header.
		int startPos = 5;
		result.availableMemory = hexToDec(payload, startPos, 6);
		startPos += 6;

		//
		int numFiles = hexToDec(payload, startPos, 2);
		startPos += 2;
		// Counts are stored as Double text, so 3 is stored as "3.0".
		result.otherSetup.put(EnumLanguage.DEV_FILES_ON_LOGGER, Double.toString(numFiles));
		//
		int numFilesNotDownloaded = hexToDec(payload, startPos, 2);
		startPos += 2;
		result.otherSetup.put(EnumLanguage.DEV_FILES_ON_LOGGER_NOT_DOWNLOADED, Double.toString(numFilesNotDownloaded));
		//
		hexToDec(payload, startPos, 4);
		startPos += 4;
		//
		hexToDec(payload, startPos, 4);
		startPos += 4;
		//
		hexToDec(payload, startPos, 6);
		startPos += 6;
		//
		hexToDec(payload, startPos, 6);
		startPos += 6;
		//
		hexToDec(payload, startPos, 1);
		startPos++;
		//
		boolean isCollectingData = (hexToDec(payload, startPos, 1) == 1);
		startPos++;
		result.otherSetup.put(EnumLanguage.DEV_IS_COLLECTING_DATA, Boolean.toString(isCollectingData));
		//
		int currentHour = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		int currentMinute = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		int currentSecond = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		@SuppressWarnings("unused")
		int currentDayOfTheWeek = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		int currentMonth = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		int currentDay = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		int currentYear = TimeUtils.fixY2K(hexToDec(payload, startPos, 2));
		startPos += 2;
		//
		result.currentTime = TimeUtils
				.newCalendar(currentYear, currentMonth - 1, currentDay, currentHour, currentMinute, currentSecond, 0)
				.getTimeInMillis();
		//
		int memoryDayOfLastSync = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		boolean batteryNeedsCharge = hexToDec(payload, startPos, 1) == 0;
		startPos++;
		//
		double batteryVoltage = hexToDec(payload, startPos, 2) / 10.0;
		result.otherSetup.put(EnumLanguage.DEV_BATTERY_VOLTAGE, Double.toString(batteryVoltage));
		startPos += 2;
		//
		@SuppressWarnings("unused")
		int externalBatteryVoltage = hexToDec(payload, startPos, 1);
		startPos++;
		//
		int externalTemp = hexToDec(payload, startPos, 2);
		startPos += 2;
		// "FF" (255) leaves the external temperature out of the result.
		if (externalTemp != 255) {
			result.otherSetup.put(EnumLanguage.DEV_TEMPERATURE, Double.toString(externalTemp));
		}
		//
		double internalTemp = hexToDec(payload, startPos, 4) / 100.0;
		startPos += 4;
		result.otherSetup.put(EnumLanguage.DEV_TEMPERATURE, Double.toString(internalTemp));
		//
		return result;
	}

	/**
	 * Sends the sysconfig request with a two-byte argument, then walks the reply in fixed field
	 * order, moving startPos by each field's width.
	 */
	public LoggerStatus getLoggerStatus2() throws Exception {
		LoggerStatus result = new LoggerStatus();
		// retrieve Site Sfg
		byte[] setupType = { 70, 48 };
		PhoenixMessage setup_sysconfig = new PhoenixMessage(EnumPhoenixMessageType.get_setup_information_sysconfig,
				setupType);
		PhoenixMessage setup_sysconfig_response = (PhoenixMessage) conn.sendMessage(setup_sysconfig, timeOut);
		byte[] payload = setup_sysconfig_response.getDataReceived();
		// Skips a ten-byte header: four single bytes, then two, then four.
		int startPos = 0;
		// skip the report header fields
		startPos++;
		startPos++;
		startPos++;
		startPos++;
		startPos += 2;
		startPos += 4;

		// The raw byte is passed to decodeFromInt, not a parsed digit.
		EnumStorageModeOfFile storageMode = EnumStorageModeOfFile.decodeFromInt(payload[startPos++]);
		boolean passwordEnabled = payload[startPos] == oneAsHex;
		startPos++;
		EnumDateFormat dateFormat = EnumDateFormat.decodeFromInt(payload[startPos]);
		startPos++;
		//
		boolean usOrMetric = payload[startPos++] == oneAsHex;
		//
		startPos++;
		//
		@SuppressWarnings("unused")
		String phoneNumber = new String(payload, startPos, 15);
		startPos += 15;
		//
		startPos++;
		//
		boolean deleteOldestFileWhenOutOfMemory = payload[++startPos] == 2;
		boolean askToVeryBeforePoweringOff = payload[++startPos] == 2;
		startPos++;
		//
		@SuppressWarnings("unused")
		int writeProtect = hexToDec(payload, startPos, 6);
		startPos += 6;
		//
		@SuppressWarnings("unused")
		int readyForIO = hexToDec(payload, startPos, 6);
		startPos += 6;
		//
		@SuppressWarnings("unused")
		long shutdownTimeOut = hexToDec(payload, startPos, 6);
		startPos += 6;
		//
		int[] lastShutDownHmSMDY = new int[6];
		lastShutDownHmSMDY[0] = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		lastShutDownHmSMDY[1] = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		lastShutDownHmSMDY[2] = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		lastShutDownHmSMDY[3] = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		lastShutDownHmSMDY[4] = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		lastShutDownHmSMDY[5] = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		@SuppressWarnings("unused")
		int memoryDayOfLastSync = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		startPos += 4;
		//
		startPos += 4;
		//
		@SuppressWarnings("unused")
		String modemSetup = new String(payload, startPos, 15);
		startPos += 15;
		//
		@SuppressWarnings("unused")
		String modemBufferReady = new String(payload, startPos, 30);
		startPos += 30;
		//
		startPos++;
		//
		startPos++;
		//
		startPos += 2;
		//
		startPos += 2;
		//
		boolean modeminitialization = payload[startPos] == oneAsHex;
		startPos++;
		//
		startPos++;
		//
		int[] dayMonthOfFallBack = new int[2];
		dayMonthOfFallBack[0] = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		dayMonthOfFallBack[1] = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		int[] dayMonthOfSpringForward = new int[2];
		dayMonthOfSpringForward[0] = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		dayMonthOfSpringForward[1] = hexToDec(payload, startPos, 2);
		startPos += 2;
		//
		@SuppressWarnings("unused")
		int Octteminutesrequiredtoswitchbackinfallback = hexToDec(payload, startPos, 4);
		startPos += 4;
		//
		startPos++;
		//
		startPos++;
		//
		boolean outOfMemory = payload[++startPos] == oneAsHex;
		boolean ignoreSnMis2 = payload[++startPos] == oneAsHex;
		boolean temperatureSensing = payload[++startPos] == twoAsHex;
		startPos++;
		// skip the remaining configuration fields
		startPos++;
		startPos += 4;
		startPos += 2;
		startPos++;
		startPos += 4;
		startPos += 4;
		startPos += 4;
		startPos += 2;
		startPos++;
		startPos += 8;
		startPos += 8;
		startPos += 2;
		startPos += 4;
		startPos += 2;
		int NumberOfLanes = 0;
		for (int lane = 0; lane < NumberOfLanes; lane++) {
			startPos += 2;
			startPos += 2;
		}
		return result;
	}

	@SuppressWarnings("unused")
	private boolean downloadXModem(File binFileOnDisk, long expectedSize) throws Exception {
		// NAK and check checksum
		boolean downloadSuccessful = true;
		PhoenixMessage negativeResponseMessage = new PhoenixMessage(EnumPhoenixMessageType.negativeResponse);
		PhoenixMessage response = (PhoenixMessage) conn.sendMessage(negativeResponseMessage, timeOut);
		// DataOutputStream over a FileOutputStream adds no buffer, so each write already counts in
		// binFileOnDisk.length(), which the loop tests. Putting a buffered stream here would stall
		// that count.
		DataOutputStream writer = new DataOutputStream(new FileOutputStream(binFileOnDisk));
		int bytesReceived = 0;
		try {
			if (checkChecksum(response.getDataReceived())) {
				// take first chunk of 128 bytes, skipping the 3 header bytes
				byte[] data = new byte[128];
				System.arraycopy(response.getDataReceived(), 3, data, 0, data.length);
				writer.write(data);
				//
				while (binFileOnDisk.length() < expectedSize) {
					// ACK - to get the remaining data
					PhoenixMessage ackMessage = new PhoenixMessage(EnumPhoenixMessageType.acknowledge);
					PhoenixMessage ackResponse = (PhoenixMessage) conn.sendMessage(ackMessage, timeOut);
					if (binFileOnDisk.length() + data.length <= expectedSize) {
						// take next chunk of 128 bytes
						System.arraycopy(ackResponse.getDataReceived(), 3, data, 0, data.length);
						writer.write(data);
					} else {
						// The cast is within int range because the remaining length is below one
						// block.
						int dataToReadLen = (int) (expectedSize - binFileOnDisk.length());
						byte[] dataLastPart = new byte[dataToReadLen];
						System.arraycopy(ackResponse.getDataReceived(), 3, dataLastPart, 0, dataLastPart.length);
						writer.write(dataLastPart);
					}
				}
				// ACK
				PhoenixMessage ackMessage = new PhoenixMessage(EnumPhoenixMessageType.acknowledge);
				PhoenixMessage message = (PhoenixMessage) conn.sendMessage(ackMessage, timeOut);

			}
		} catch (Exception e) {
			downloadSuccessful = false;
			throw e;
		} finally {

			// Runs on every path, so the stream is closed before a failed download's file is
			// deleted.
			writer.flush();
			writer.close();

			if (!downloadSuccessful) {
				// Only reached after an exception; the exception is still rethrown to the caller.
				binFileOnDisk.delete();
			}

		}
		return downloadSuccessful;
	}

	/**
	 * Turns an id into two hex characters. For example, 26 gives "1a" and both characters are
	 * used, while 5 gives "5", which goes in the second byte behind the default first byte. Ids
	 * above 255 keep only their first two hex digits.
	 */
	private byte[] intTo2DightArray(int i) {
		String hexString = Integer.toHexString(i);
		byte[] result = { 48, 48 };
		if (hexString.length() > 1) {
			result[0] = (byte) hexString.charAt(0);
			result[1] = (byte) hexString.charAt(1);
		} else {
			result[1] = (byte) hexString.charAt(0);
		}

		return result;
	}

	private boolean checkChecksum(byte[] data) {
		int sum = 0;
		for (int idx = 0; idx < data.length; idx++) {
			sum += data[idx];
		}
		sum = sum % 256;
		// the sum is computed but not verified
		return true;
	}

	/**
	 * Reads length ASCII hex characters starting at start. Non-hex text throws
	 * NumberFormatException, and a range past the array end throws IndexOutOfBoundsException.
	 */
	private int hexToDec(byte[] bytes, int start, int length) {
		String s = new String(bytes, start, length);
		return Integer.parseInt(s, 16);
	}

	/**
	 * Same as hexToDec but base 10, so "101" gives 101.
	 */
	private int decToDec(byte[] bytes, int start, int length) {
		String s = new String(bytes, start, length);
		return Integer.parseInt(s);
	}

}
