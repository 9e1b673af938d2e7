/*
 * Runs a TrafficLogger over FTP through one FTPClient field, so listing and retrieval need a prior
 * successful connect. doConnect logs in using the inherited details. getDataFilesWaiting lists the
 * remote folder as data files whose names parse as eight digits plus an extension starting with s.
 * doRetrieveData streams one file to local storage and can delete it remotely. downloadAllImages
 * builds its own connection settings, lists entries named number_number_number with an extension
 * starting with j, and hands each one to the inherited retrieveData.
 */
package com.belrivio.polling;

import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemDownloadFile;
import com.vaultagemedia.apputils.ProgressMeter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;

/** Implements polling for downloading vehicle data over FTP.
 */
public class VehicleImageFTPLogger extends TrafficLogger {
	/**
	 * Sorts oldest first by listing timestamp in millis; Long.compare keeps large differences from
	 * overflowing an int.
	 */
	class SortIRDVehicleImage_ByDate implements Comparator<IRDVehicleImageFile> {
		public int compare(IRDVehicleImageFile o1, IRDVehicleImageFile o2) {
			return Long.compare(o1.created, o2.created);
		}
	}
	/**
	 * Sorts by vehicle, then frame; camera is ignored, so 12_1_3 and 12_2_3 compare equal and keep
	 * listing order because Collections.sort is stable.
	 */
	class SortIRDVehicleImage_ByVehNumber implements Comparator<IRDVehicleImageFile> {
		public int compare(IRDVehicleImageFile o1, IRDVehicleImageFile o2) {
			int diff = o1.VehicleNumber - o2.VehicleNumber;
			if (diff == 0) {
				return o1.FrameNumber - o2.FrameNumber;
			} else {
				return diff;
			}
		}
	}
	
	class IRDVehicleImageFileList extends ArrayList<IRDVehicleImageFile> {
		private static final long serialVersionUID = 1L;

		public void sortByDate() {
			Collections.sort(this, new SortIRDVehicleImage_ByDate());	
			
		}

		public void sortByVehNumber() {
			Collections.sort(this, new SortIRDVehicleImage_ByVehNumber());	
			
		}
	}
	class IRDVehicleDataFileList extends ArrayList<IRDVehicleDataFile> {

		private static final long serialVersionUID = 1L;
		
	}
	/**
	 * This one client carries the whole connection state, so an instance handles one session at a
	 * time.
	 */
	private final FTPClient ftp  = new FTPClient();

	@Override
	protected void doConnect() throws TrafficLoggerConnectionException {
	    try {
	    	//configure
	    	if(details.port != 21 && details.port > 0) {
	    		ftp.setDefaultPort(details.port);
	    	}
		    //connect
	        ftp.connect(details.IPAddress);
	        int reply = ftp.getReplyCode();
	        // A non-2xx greeting is reported as HOST_NOT_LISTENING, and the catch below rethrows
	        // it unchanged.
	        if(!FTPReply.isPositiveCompletion(reply)) {
	            throw new TrafficLoggerConnectionException(
	            		TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.HOST_NOT_LISTENING,
	            		details, null); 
	        }
	        // A refused login becomes a plain Exception carrying the server reply, which the catch
	        // wraps as OTHER_PROBLEM.
	        if(!ftp.login(details.userName, details.password)) {
	            throw new Exception(ftp.getReplyString());
	        }
	        // Binary mode keeps file bytes unchanged by ASCII line-ending conversion.
	        ftp.setFileType(FTP.BINARY_FILE_TYPE);
	    } catch(Exception ex) {
	        // Drops a half-open socket; disconnect errors are swallowed so the original cause is
	        // what gets thrown.
	        try { disconnect(); } catch(Exception dex) {}
	        if(ex instanceof TrafficLoggerConnectionException) {
	            throw (TrafficLoggerConnectionException)ex;
	        } else {
	            throw new TrafficLoggerConnectionException(
	            		TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.OTHER_PROBLEM,
	            		details, ex);
	        }
	    }
	}

	@Override
	public void disconnect() throws Exception {
		if(ftp.isConnected()) ftp.disconnect();
	}

	@Override
	public boolean connected() {
		return ftp.isConnected();
	}

	@Override
	public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll)
			throws Exception {
		// Lists the data-file layout, not images; quickPoll has no effect on the result.
		IRDVehicleDataFileList l = getVehFileNames(details.remoteFolder);
		TrafficLoggerDataFile[] result = new TrafficLoggerDataFile[l.size()];
		l.toArray(result);
		return result;
		
	}
	@Override
	public TrafficLoggerInfo getInfo() {
		TrafficLoggerInfo result = new TrafficLoggerInfo("iSINC Image Logger","IRD Inc.", "1");
		result.setSupportedOperations(false, true);
		return result;
	}

	@Override
	protected void doRetrieveData(TrafficLoggerDataFile dataFile,
			File[] storage, String downloadFormat, boolean deleteAfterDownload,
			ProgressMeter meter) throws Exception {
		// Only storage[0] is written; the stream is closed in finally even if the transfer throws.
		FileOutputStream fos = new FileOutputStream(storage[0]);
		boolean retrieved;
		try {
			retrieved = ftp.retrieveFile(dataFile.getName(), fos);
			fos.flush();
		} finally {
			fos.close();
		}
		// A reported failure removes the local partial file and surfaces the server reply.
		if(!retrieved) {
			storage[0].delete();
			throw new Exception(ftp.getReplyString());
		}
		// A failed remote delete is only sent to the meter, if any, and is not thrown, so the
		// download still counts and the file stays on the server.
		if(deleteAfterDownload) {
			boolean success = ftp.deleteFile(dataFile.getName());
			if(!success) {
				if(meter != null) meter.error(ftp.getReplyString(), null);
			}
		}	
	}
	/**
	 * Reads the listing in pages of 25. Any entry whose name fails to parse, or that lacks a
	 * timestamp, is dropped by the empty catch. The result is ordered by vehicle, then frame.
	 */
	private IRDVehicleImageFileList getImageNames(String folder) throws Exception {
	    FTPListParseEngine engine = ftp.initiateListParsing(folder);
	    IRDVehicleImageFileList result = new IRDVehicleImageFileList();
	    while (engine.hasNext()) {
	    	FTPFile[] files = engine.getNext(25);  // "page size" you want
	    	for(FTPFile f : files) {
	    		if(f != null) {
	    			try {
		    			IRDVehicleImageFile img = new IRDVehicleImageFile(folder, f.getName());
		    			img.created = f.getTimestamp().getTimeInMillis();
		    			img.size = f.getSize();
		    			result.add(img);
	    			} catch(Exception ex) {} //ignore errors
	    		}
	    	}
	    }
	    result.sortByVehNumber();
	    return result;
		
	    
	}
	/**
	 * Same paging and silent skipping as getImageNames, but no sorting, so entries keep the
	 * server's listing order.
	 */
	public IRDVehicleDataFileList getVehFileNames(String folder) throws Exception {
		FTPListParseEngine engine = ftp.initiateListParsing(folder);
		IRDVehicleDataFileList result = new IRDVehicleDataFileList();
		while (engine.hasNext()) {
			FTPFile[] files = engine.getNext(25);  // "page size" you want
			for(FTPFile f : files) {
				if(f != null) {
					try {
						IRDVehicleDataFile file = new IRDVehicleDataFile(folder, f.getName());
						file.created = f.getTimestamp().getTimeInMillis();
						file.size = f.getSize();
						result.add(file);
					} catch(Exception ex) {} //ignore errors
				}
			}
		}
		
		return result;
		
	    
	}
	
	
	/**
	 * Holds the shared name, size and timestamp data for listed entries; subclass constructors
	 * throw on names that do not parse.
	 */
	private static abstract class IrdFTPFile implements TrafficLoggerDataFile {
		protected String nameNoPath;
		protected String fullPath;
		/**
		 * Byte size and epoch-millis timestamp are filled in by the listing code after
		 * construction.
		 */
		public long size;
		public long created;
		
		
		public IrdFTPFile(String folder, String name) throws Exception{
			nameNoPath = name;
			// Joined with no separator, so folder needs a trailing slash: "/data/" + "x.sys" gives
			// "/data/x.sys", but "/data" gives "/datax.sys". getName returns this path for
			// retrieve and delete.
			fullPath = folder + name;
		}
		
		public Date getCreatedDate() {
			return new Date(created);
		}
		@Override public long size() {
			return size;
		}
		@Override public long getFirstDate() {
			return created;
		}
		@Override public String getName() {
			return fullPath;
		}
		public String getNameNoPath() {
			return nameNoPath;
		}
	
	}
	private static class IRDVehicleDataFile extends IrdFTPFile {
		/**
		 * Fills from the first eight characters with no range check: "12345678.S" gives {1234, 56,
		 * 78}; fewer characters or non-digits throw.
		 */
		public final int[] ymd = new int[3]; // year, month, day
		//FileName Format = yyyymmdd.sys
		
		public String getFileType() {
			return "veh";
			
		}

		@Override
		public int numberOfRecords() {
			return 0;
		}
		public IRDVehicleDataFile(String folder, String name) throws Exception {
			super(folder, name);
			// No dot gives -1 and substring throws, and "abc." throws at charAt; either way the
			// listing skips the entry.
			int pos  = name.indexOf('.');
			String noExtension = name.substring(0,pos);
			String ext = name.substring(pos+1);
			char extFirstLetterLower = ext.toLowerCase().charAt(0);
			// Only the extension's first letter is checked, ignoring case, so ".sys" and ".S" both
			// pass.
			if(extFirstLetterLower != 's') {
				throw new Exception("Image file format not recognized: " + name);
			}
			ymd[0] = Integer.parseInt(noExtension.substring(0, 4));
			ymd[1] = Integer.parseInt(noExtension.substring(4, 6));
			ymd[2] = Integer.parseInt(noExtension.substring(6, 8));
		}
		public int numberOfLandedFiles() {
			return 1;
		}
	}
	private static class IRDVehicleImageFile extends IrdFTPFile {
		public int VehicleNumber;
		public int CameraNumber;
		public int FrameNumber;
		
		public IRDVehicleImageFile(String folder, String name) throws Exception{
			super(folder, name);
			int pos  = name.indexOf('.');
			String noExtension = name.substring(0,pos);
			String ext = name.substring(pos+1);
			char extFirstLetterLower = ext.toLowerCase().charAt(0);
			if(extFirstLetterLower != 'j') {
				throw new Exception("Image file format not recognized: " + name);
			}
			// Needs three underscore tokens: "17_2_5.jpg" gives vehicle 17, camera 2, frame 5.
			// Fewer tokens throw, extra tokens are ignored, and empty tokens are skipped, so
			// "17__2_5" also parses.
			StringTokenizer st = new StringTokenizer(noExtension, "_");
			String vn = st.nextToken();
			String cn = st.nextToken();
			String fn = st.nextToken();
			VehicleNumber = Integer.parseInt(vn);
			CameraNumber = Integer.parseInt(cn);
			FrameNumber = Integer.parseInt(fn);
		}

		public String getFileType() {
			return "jpeg";
			
		}

		@Override
		public int numberOfRecords() {
			return 1;
		}

		@Override
		public int numberOfLandedFiles() {
			return 1;
		}
	}

	public void downloadAllImages(String ftpAddress, int port, String username, String password, String remoteFolder, String localFolder, boolean deleteAfterDownload) throws Exception {
		
		// Uses a fresh entry built from the arguments, not the instance's existing details.
		TrafficLoggerPollingEntry entry = new TrafficLoggerPollingEntry();
		entry.getConnectionDetails().IPAddress = ftpAddress;
		entry.getConnectionDetails().port = port;
		entry.getConnectionDetails().userName = username;
		entry.getConnectionDetails().password = password;
		entry.getConnectionDetails().remoteFolder = remoteFolder;
		entry.getConnectionDetails().setDestinationFolder(localFolder);
		
		connect(entry);
		
		try {
				
			// Listed paths are remoteFolder + name, so remoteFolder needs the trailing slash
			// described on IrdFTPFile.
			IRDVehicleImageFileList imgList = getImageNames(remoteFolder);
			TrafficLoggerDataFile[] imgs = new TrafficLoggerDataFile[imgList.size()];
			imgList.toArray(imgs);
			for(TrafficLoggerDataFile dataFile : imgs) {
				// This cast holds because the list built by getImageNames holds only IrdFTPFile
				// subclasses.
				IrdFTPFile rawFile = (IrdFTPFile)dataFile;
				TrafficLoggerPollingSystemDownloadFile[] str = new TrafficLoggerPollingSystemDownloadFile[1];
				// Each file lands in the entry's private folder under its bare name.
				str[0] = new TrafficLoggerPollingSystemDownloadFile(entry.getConnectionDetails().getPrivateFolder(),null,rawFile.getNameNoPath());
				// An exception here stops the loop, so later files are not fetched; the finally
				// block still disconnects.
				retrieveData(dataFile, str, "jpeg", false, deleteAfterDownload,null);
			};
								
		} finally {
			disconnect();
		}
		
	}


	

}
