/*
 * Polls a Peek ADR logger. doConnect picks a network or serial link, getDataFilesWaiting lists new
 * files and groups them by day, and doRetrieveData downloads a day's bin file in chunks and can
 * then mark it read on the device. Every request goes through the shared conn field, so doConnect
 * must run before any other call. All sends use the same timeout, and messages are framed and
 * checked by PeekADRMessage.
 */
package com.caldelio.adr.polling;

import com.wellalin.pollingsystem.PollingFilenameConvention;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnection;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.traffic.common.TimeUtils;
import com.vaultagemedia.apputils.ProgressMeter;
import com.vaultagemedia.io.ByteUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public class PeekADRPollingLogger extends TrafficLogger{
	private PeekADRFilenameConvention naming = new PeekADRFilenameConvention();
	private TrafficLoggerConnection conn = null;
	/**
	 * Used when the connection details carry no password.
	 */
	private int password = 1;
	private static final long timeOut = 180000;

	/**
	 * Protected so a subclass can swap in a different listing request before polling.
	 */
	protected EnumPeedADRMessageType LISTFILES = EnumPeedADRMessageType.LIST_NEW_FILES_BIN;

	public TrafficLoggerInfo getInfo(){
		TrafficLoggerInfo info = new TrafficLoggerInfo("Peek ADR","PEEK","1.1");
		info.setSupportedOperations(false,true);
		info.supports_QuickPolling = true;
		return info;

	}
	public void doConnect() throws TrafficLoggerConnectionException{
		if (details.password != null){
			// Integer.parseInt throws NumberFormatException on non-numeric text, so a bad password
			// stops the connect.
			password = Integer.parseInt(details.password);
		}
		if (details.isIPAddress()){
			conn = new PeekADRTCPIPConnection(password);
		}else{
			conn = new PeekADRPhoneConnection(password);
		}
		 conn.connect(details);
	}
	public void disconnect() throws Exception{
		
		conn.disConnect();
	}
	public boolean connected(){
		return conn.connected();
	}

	public PollingFilenameConvention getDefaultNamingConvention(){
		return naming;
	}
	/**
	 * downloadFormat and meter are unused, and quick-poll mode is off here.
	 */
	public void doRetrieveData(TrafficLoggerDataFile dataFile,File[] storageFile, String downloadFormat,boolean deleteAfterDownload, ProgressMeter meter)  throws Exception{
		doRetrieveData((PeekADRTrafficLoggerDataFile)dataFile,storageFile,false,deleteAfterDownload);
	}

	protected void doQuickPoll(TrafficLoggerDataFile dataFile, File[] storageFile) throws Exception{
		// Quick polls never mark files as read.
		doRetrieveData((PeekADRTrafficLoggerDataFile)dataFile,storageFile,true,false);
	}

	/**
	 * Builds a calendar from the current time with every field replaced. The month is zero-based,
	 * as Calendar expects, and seconds and milliseconds are zeroed so that equal dates give equal
	 * millisecond keys.
	 */
	private GregorianCalendar newADRCalendar(
			int year,
			int month,
			int day,
			int hour,
			int minute,
			String adr_timezone
	){
		GregorianCalendar gc = new GregorianCalendar();
		gc.set(Calendar.YEAR,year);
		gc.set(Calendar.MONTH,month);
		gc.set(Calendar.DATE,day);
		gc.set(Calendar.HOUR_OF_DAY,hour);
		gc.set(Calendar.MINUTE,minute);
		gc.set(Calendar.SECOND,0);
		gc.set(Calendar.MILLISECOND,0);
		if (adr_timezone != null){
			gc.setTimeZone(TimeZone.getTimeZone(adr_timezone));
		}
		return gc;
	}

	/**
	 * Downloads only the bin file of the day; the PVR variant overrides this to fetch both.
	 * doRetrieveData2 returns false only for a corrupt file, since other failures throw.
	 */
	protected void doRetrieveData(PeekADRTrafficLoggerDataFile dataFile,File[] storageFile, boolean isQuickPollMode,boolean deleteAfterDownload) throws Exception{
		boolean binDownloadSuccessful =false;
		byte[] binPayload = null;

		if (dataFile.hasBinFile()){
			PeekADRTrafficLoggerDataFile.PeekFile binFile = dataFile.getBinFile();
			File binFileOnDisk = storageFile[0];
			binPayload = getPayload(binFile);
			binDownloadSuccessful = doRetrieveData2(binFile,binFileOnDisk,binPayload,EnumPeedADRMessageType.GET_FILE_BIN);
			if (!binDownloadSuccessful){
				binFileOnDisk.delete();
				super.throwDownloadFileFailed(storageFile[0].getName(),"bin download unsuccessful");
			}
		}
		//Mark files as read if required
		if (deleteAfterDownload){
			if (binDownloadSuccessful){
				markFileAsOld(EnumPeedADRMessageType.MARK_FILE_BIN_READ,binPayload);
			}
		}
	}
	/**
	 * Appends 0, 0, 2, 0 to the file payload. For example, a 5-byte payload for name "AB" becomes
	 * 9 bytes. The reply is not checked, and the method always returns true.
	 */
	protected final boolean markFileAsOld(EnumPeedADRMessageType markType, byte[] payload) throws Exception{
			byte[] markReadPayload = new byte[payload.length+4];
			System.arraycopy(payload,0,markReadPayload,0,payload.length);

			markReadPayload[markReadPayload.length-4] = 0;
			markReadPayload[markReadPayload.length-3]=0;
			markReadPayload[markReadPayload.length - 2] = 2;
			markReadPayload[markReadPayload.length - 1] = 0;

			TrafficLoggerMessage messageMarkRead = new PeekADRMessage(
				markType,
				markReadPayload,
				password
			);
			conn.sendMessage(messageMarkRead,timeOut);
			return true;
	}
	
	/**
	 * The first reply gives the total size in bytes 6-9. Chunks are then requested by offset until
	 * the file on disk reaches that size. Each chunk reply has a 10-byte header and a 2-byte
	 * checksum around the data.
	 */
	protected final boolean doRetrieveData2(PeekADRTrafficLoggerDataFile.PeekFile dataFile,File storage, byte[] payload, EnumPeedADRMessageType getFileType) throws Exception{
		if (dataFile.isCorrupt()) return false;
		boolean downloadSuccessful = true;
		TrafficLoggerMessage message = new PeekADRMessage(getFileType,payload,password);
		TrafficLoggerMessage firstResult = conn.sendMessage(message,timeOut);
		byte[] data = firstResult.getDataReceived();
		int size = (int) ByteUtils.bytesToLongLittleEndian(data,6,4);
		DataOutputStream writer = new DataOutputStream(new FileOutputStream(storage));
		int bytesReceived = 0;
		try{
			do{
				byte[] pollPayload = new byte[6];
				// The offset goes in bytes 0-3, byte 4 stays 0 and byte 5 is 2.
				ByteUtils.longToBytesLittleEndian(bytesReceived,0,4,pollPayload);
				pollPayload[5] = 2;

				TrafficLoggerMessage pollRequest = new PeekADRMessage(EnumPeedADRMessageType.GET_FILE_UNKNOWN,pollPayload,password);
				TrafficLoggerMessage pollResponse = conn.sendMessage(pollRequest,timeOut);
				// Example: a 524-byte reply adds 512 bytes, written from index 10 up to index 521.
				bytesReceived+=(pollResponse.getDataReceived().length-12);
				//write bytes 10 to length-2, skipping the header and the CRC
				for(int idx = 10; idx < pollResponse.getDataReceived().length-2;idx++){
					writer.write(pollResponse.getDataReceived()[idx]);
				}
				// The flush must come before the loop test, because storage.length() counts only
				// bytes already written to the file.
				writer.flush();

				// This goes negative only if a reply is shorter than 12 bytes or the int total
				// overflows.
				if (bytesReceived < 0){
					super.throwDownloadFileFailed(storage.getName(),"Bytes received " + bytesReceived);
				}
			}while (storage.length() < size);
		}catch(Exception e){
			downloadSuccessful = false;
			throw e;
		}finally{
			writer.flush();
			writer.close();
			if (!downloadSuccessful){
				storage.delete();
			}
		}
		return downloadSuccessful;
	}

	public TrafficLoggerDataFile[] getDataFilesWaiting(boolean isQuickPollMode)  throws Exception{
		ArrayList<PeekADRTrafficLoggerDataFile> list = getPeekDataFilesWaiting(isQuickPollMode);
		TrafficLoggerDataFile[] result = new TrafficLoggerDataFile[list.size()];

		return list.toArray(result);
	}
	/**
	 * Layout is media number, name bytes, then two zero bytes, so "AB" gives 5 bytes. getBytes
	 * uses the platform default charset, and listed names are printable ASCII only.
	 */
	protected final byte[] getPayload(PeekADRTrafficLoggerDataFile.PeekFile peekFile){
		String fileName = peekFile.getNameNoExtension();
		byte[] fileNameAsBytes = fileName.getBytes();
		byte[] result = new byte[fileName.getBytes().length+3];
		result[0] = peekFile.getMediaNumber();
		System.arraycopy(fileNameAsBytes,0,result,1,fileNameAsBytes.length);
		result[result.length-2] = 0;
		result[result.length-1] = 0;
		return result;
	}
	/**
	 * Asks for the first new file, then repeats "next" while replies are at least 32 bytes long; a
	 * shorter reply ends the listing. Each whole raw reply is kept and parsed afterwards.
	 */
	private ArrayList<PeekADRTrafficLoggerDataFile> getPeekDataFilesWaiting(boolean isQuickPollMode) throws Exception{
		ArrayList<byte[]> fileNames = new ArrayList<byte[]>();
		TrafficLoggerMessage msgListFiles = new PeekADRMessage(LISTFILES,null,password);
		PeekADRMessage responseListFiles = (PeekADRMessage)conn.sendMessage(msgListFiles,timeOut);

		while(responseListFiles.getDataReceived().length >= 32){
			byte[] data = responseListFiles.getDataReceived();
			fileNames.add(data);

			msgListFiles = new PeekADRMessage(EnumPeedADRMessageType.LIST_NEXT_NEW_FILE,null,password);
			responseListFiles = (PeekADRMessage)conn.sendMessage(msgListFiles,timeOut);
		}
		HashMap<Long,PeekADRTrafficLoggerDataFile> dateMap = new HashMap<Long,PeekADRTrafficLoggerDataFile>();

		for(byte[] data : fileNames){
				// The name field is 32 bytes starting at offset 6. The size is at bytes 44-47, the
				// packed date at 48-49, and the media number sits just before the two checksum
				// bytes.
				String fileName = new String(data,6,32);
				if (fileNameIsValid(fileName)){
					int size = (int)ByteUtils.bytesToLongLittleEndian(data,44,4);
					int packedDateValue = (int)ByteUtils.bytesToLongLittleEndian(data,48,2);
					int packedTimeValue = 0;
					byte mediaNumber = data[data.length-3];
					
					int year;

					//packed date: year in bits 9-15, month in bits 5-8, day in bits 0-4
					year = 1980 + ((packedDateValue & 0xFE00) >> 9);

					// Worked example: packed date 0x2A6F has a year field of 21, giving 2001 and
					// then 2014 after this line, month 3 (stored as 2) and day 15.
					year +=13;
					int month = ((packedDateValue & 0x01E0) >> 5) - 1;

					int day = packedDateValue & 0x1F;
					
					// Hour and minute are zero, so all files from one day share one key and one
					// data file.
					int hour = 0;

					int minute = 0;
					String ADR_TZ_FIXME = null;

					GregorianCalendar gc = newADRCalendar(
						year,
						month,
						day,
						hour,
						minute,
						ADR_TZ_FIXME
					);
					long fileStartDate = gc.getTimeInMillis();

					PeekADRTrafficLoggerDataFile file = dateMap.get(fileStartDate);
					if (file == null){
						file = new PeekADRTrafficLoggerDataFile(fileStartDate);
						//Only add the file if we want it.
						int daysDiff = TimeUtils.daysDifference(fileStartDate,System.currentTimeMillis());
						// Standard polling keeps days with a positive difference from now, and
						// quick polling keeps only a difference of zero. Files of a day that is
						// not kept go to an object that is discarded, and a later file of that day
						// creates another unkept object.
						if (!isQuickPollMode && daysDiff > 0){ //standard polling
							dateMap.put(fileStartDate,file);
						}else if (isQuickPollMode && daysDiff == 0){
							dateMap.put(fileStartDate,file);
						}
						
					}
					file.addPeekFile(fileName,size,mediaNumber);
				}
		}
		return new ArrayList<PeekADRTrafficLoggerDataFile>(dateMap.values());
	}
	/**
	 * Any character below 32 rejects the name, NUL included, so all 32 name bytes must be
	 * printable.
	 */
	private boolean fileNameIsValid(String name){
		char[] chars = name.toCharArray();
		for(char ch : chars){
			if (ch < 32 || ch >= 127){
				return false;
			}
		}
		return true;
	}
}
