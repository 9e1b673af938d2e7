/*
 * Downloads 15-minute vehicle CSV files from station directories on an SFTP server into local
 * folders. The caller connects first, optionally changing to a server directory, then lists
 * stations or fetches files; disConnect ends the session. For each station a
 * TirtlNetDailyCompositeFile supplies the day's file names, built from a date and a timezone
 * offset computed by the inner clock class from the shared timezone field. downloadFiles does the
 * per-file transfers for both the whole-day and recent-hours paths, and reports missing or failed
 * files through the optional callback.
 */
package com.mibevia.tirtl;

import com.jcraft.jsch.SftpException;
import com.wellalin.ftp.polling.LSTrafficLoggerMessage;
import com.wellalin.sftp.polling.TrafficLoggerSFTPConnection;
import com.wellalin.traffic.common.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TirtlNet {
	public String timezone;
	
	/**
	 * Holds a calendar date, shifted by whole days and optionally hours, together with the offset
	 * of the timezone named by the caller at that instant.
	 */
	public class TirtlNetClock{
		/**year/month/day/hour*/
		public final int[] ymdh_on_server = new int[4];
		/**Time on the server, in millis since 1970*/
		public final long time_on_server;
		public final int timezoneOffsetHours, timezoneOffsetMins;
		private final TimeZone timeZone;
		private GregorianCalendar timeUTC;
		public TirtlNetClock(int[] ymd_on_server, int addDays, String timezone){
			timeUTC = TimeUtils.newCalendar(ymd_on_server[0], ymd_on_server[1], ymd_on_server[2]);
			if(addDays!=0)  timeUTC.add(Calendar.DAY_OF_MONTH, addDays);
			time_on_server = timeUTC.getTimeInMillis();
			timeZone = TimeZone.getTimeZone(timezone);
			// The zone's offset at this instant is divided by TimeUtils.MSEC_IN_HOUR, so the
			// result is in whole hours, and the minutes field below is always 0.
			timezoneOffsetHours = timeZone.getOffset(timeUTC.getTimeInMillis())/TimeUtils.MSEC_IN_HOUR;
			timezoneOffsetMins = 0;
			ymdh_on_server[0] = timeUTC.get(Calendar.YEAR);
			ymdh_on_server[1] = timeUTC.get(Calendar.MONTH);
			// This constructor fills only year, month and day, so the hour slot of ymdh_on_server
			// stays 0.
			ymdh_on_server[2] = timeUTC.get(Calendar.DAY_OF_MONTH);
		}
		private TirtlNetClock(long timeUTC, int addDays, int addHours, String timezone){
			this.timeUTC = TimeUtils.newCalendar(timeUTC);
			if(addDays!=0)  this.timeUTC.add(Calendar.DAY_OF_MONTH, addDays);
			if(addHours!=0) this.timeUTC.add(Calendar.HOUR_OF_DAY,  addHours);
			// time_on_server keeps the argument before the day and hour shifts, while
			// getTimeInMillis and ymdh_on_server reflect the shifted calendar.
			time_on_server = timeUTC;
			timeZone = TimeZone.getTimeZone(timezone);
			timezoneOffsetHours = timeZone.getOffset(this.timeUTC.getTimeInMillis())/TimeUtils.MSEC_IN_HOUR;
			timezoneOffsetMins = 0;
			ymdh_on_server[0] = this.timeUTC.get(Calendar.YEAR);
			ymdh_on_server[1] = this.timeUTC.get(Calendar.MONTH );
			ymdh_on_server[2] = this.timeUTC.get(Calendar.DAY_OF_MONTH);
			ymdh_on_server[3] = this.timeUTC.get(Calendar.HOUR_OF_DAY);
		}
		public long getTimeInMillis(){
			return timeUTC.getTimeInMillis();
		}
		public GregorianCalendar newCalendar(){
			// Returns a clone so callers can change their calendar without moving this clock's
			// time.
			return (GregorianCalendar)timeUTC.clone();
		}
	}
	public interface TirtlNetCallback{
	    /**
	     * This gives the user a chance to handle any exception when the file will not download.
	     * For example if something goes wrong and you want to move onto another station without
	     * throwing an exception, this will enable you to give up on that station.
	     * 
	     * @return true to continue with the next file, false to give up
	     * */
	    public boolean otherError(String stationID, String file, Exception ex);
	    public boolean fileNotFound(String stationID, String file, Exception ex);
	    public void log(String stationID, String progressMessageMaybeIgnorable);
	    
	    /**
	     * Files are now downloaded in the local directory 'saveToDir'
	     * 
	     * @param daily_data_file which station and date does this file belong to?
	     * @param localFiles these are now in the local directory as files with file names
	     * 
	     * @return true to continue with the next station, false to stop
	     * */
	    public boolean downloadFilesInDay(TirtlNetDailyCompositeFile daily_data_file, File saveToDir, Collection<String> localFiles);
	}
	
	private TrafficLoggerSFTPConnection sftp = new TrafficLoggerSFTPConnection();
	/**Whether the server files carry the .bz2 extension*/
	public boolean filesAreBZ2 = true;
	public void connect(String IPAddress, int port, String userName, File id_rsa_passFile, String serverDir) throws Exception{
		sftp.connect(IPAddress, port, userName, null, id_rsa_passFile);
		if(serverDir!=null) sftp.cd(serverDir);
	}
	/**
	 * If a station directory starts with a '.' it is ignored
	 * */
	public List<String> getAllStationIDs() throws Exception{
		ArrayList<String> result = new ArrayList<>();
	    List<LSTrafficLoggerMessage> files = sftp.ls(".");
	    // Any name beginning with '.' is skipped, which also excludes the '.' and '..' entries.
	    for(LSTrafficLoggerMessage msg:files) if(!msg.getName().startsWith(".")) result.add(msg.getName());
	    return result;
	}
	/**
	 * Downloads the files of the day into 'saveToDir'/{station}/filename, station by station,
	 * until the callback asks to stop.
	 */
	public void get15mVehicleFiles(
			List<String> stationIDs, 
			int[] ymd_on_server /*year, month, day from Calendar*/,
			File saveToDir,
			boolean overrideExisting,
			boolean deleteAfterDownload,
			TirtlNetCallback callback) throws Exception
	{
		// The clock here only supplies the timezone offset for the given day; the date in the file
		// names comes straight from ymd_on_server.
		TirtlNetClock clock = getCurrentTimeOnServer(ymd_on_server, 0);
		for(String stationID:stationIDs){
			TirtlNetDailyCompositeFile dailyFile = TirtlNetDailyCompositeFile.create15MinsVehFiles(
					stationID, 
					ymd_on_server, 
					clock.timezoneOffsetHours, clock.timezoneOffsetMins, 
					filesAreBZ2
			);
			// Each station is saved into its own subdirectory named after its ID; a false return
			// from the callback stops the remaining stations.
			boolean shouldContinue = get15mVehicleFiles(dailyFile, new File(saveToDir, stationID), overrideExisting, deleteAfterDownload, callback);
			if(!shouldContinue) break;
		}
	}
	/**
	 * return true to continue with next station, false to quit
	 * */
	public boolean get15mVehicleFiles(
			TirtlNetDailyCompositeFile dailyFile,
			File saveToDir,
			boolean overrideExisting,
			boolean deleteAfterDownload,
			TirtlNetCallback callback) throws Exception
	{
		saveToDir.mkdirs();
		List<String> filesFound= downloadFiles(dailyFile.getStationID(), dailyFile.getAll15MinutesForDay(), saveToDir, overrideExisting, callback);
		// With a callback present, its answer is returned at once, so deleteAfterDownload only
		// takes effect when callback is null.
		if(callback!=null) return callback.downloadFilesInDay(dailyFile, saveToDir, filesFound);
		if(deleteAfterDownload) for(String fileName:filesFound){
			// Removal failures are ignored so one stuck remote file does not stop the others.
			try{ sftp.rm("./"+dailyFile.getStationID()+"/"+fileName);}catch(Exception ex){}
		}
		return true;
	}
	private List<String> downloadFiles(String stationID, List<String> fileNames, File saveToDir, boolean overrideExisting, TirtlNetCallback callback) throws Exception{
		if(callback!=null) callback.log(stationID, "started");
		List<String> filesFound = new ArrayList<>();
		for(String fileName:fileNames){
		    final File saveTo;
		    saveTo = new File(saveToDir, fileName);
		    // Files kept by shouldDownload are not fetched and are not added to filesFound.
		    if(shouldDownload(saveTo, overrideExisting)) try{
                sftp.get("./"+stationID+"/"+fileName, saveTo);
                filesFound.add(fileName);
            } catch (SftpException ex) {
                // Id 2 means the remote file does not exist; any partial local file created by get
                // is deleted.
                if(ex.id==2/*ChannelSftp.SSH_FX_NO_SUCH_FILE*/) {
                    saveTo.delete();
                    // Without a callback a missing file is skipped quietly, while other SFTP
                    // errors are rethrown below.
                    if(callback==null) continue;
                    boolean shouldContinue = callback.fileNotFound(stationID, fileName, ex);
                    if(!shouldContinue) return filesFound;
                } else {
                    if(callback==null) throw ex;
                    boolean shouldContinue = callback.otherError(stationID, fileName, ex); 
                    if(!shouldContinue) return filesFound;
                }
            }
		}
		return filesFound;
	}
	private boolean shouldDownload(File saveTo, boolean override){
	    // A non-empty local file is kept unless override is set; an empty or overridden file is
	    // deleted first so get writes a fresh one.
	    if(saveTo.exists()) if(saveTo.length()!=0 && !override) return false; else saveTo.delete();
	    return true;
	}
	public Map<String, File[]> getMostRecent15mFiles(List<String> stationIDs, File saveToDir, boolean overrideExisting, CallbackFromTirtlNet callback) throws Exception{
		return getRecent15mFiles(
				2, /*hours ago*/
				stationIDs, saveToDir, overrideExisting, callback
		);
	}
	public Map<String,File[]> getRecent15mFiles(int hoursAgo, List<String> stationIDs, File saveToDir, boolean overrideExisting, TirtlNetCallback callback) throws Exception{
		HashMap<String, File[]> result = new HashMap<>();
		for(String stationID:stationIDs){
			// A new clock is made per station from the current time minus hoursAgo; for example,
			// at 01:30 with hoursAgo 2 the date rolls back to the previous day and the hour
			// becomes 23.
			TirtlNetClock clock = new TirtlNetClock(
					System.currentTimeMillis(), 
					0, 
					-hoursAgo, 
					timezone
			);
			TirtlNetDailyCompositeFile dailyFile = TirtlNetDailyCompositeFile.create15MinsVehFiles(
	                stationID, 
	                clock.ymdh_on_server, 
	                clock.timezoneOffsetHours, clock.timezoneOffsetMins,
	                filesAreBZ2
	        );
			// Four names per hour: hour 12 gives indices 48 up to 52, so subList returns the
			// entries at 48, 49, 50 and 51.
			int fileIndex15m = clock.ymdh_on_server[3] *4;
			List<String> bz2FileNames = dailyFile.getAll15MinutesForDay().subList(
				fileIndex15m, 
				fileIndex15m + 4
			);
			// Unlike the whole-day path, these files go straight into saveToDir, not into a
			// station subdirectory.
			downloadFiles(stationID, bz2FileNames, saveToDir, overrideExisting, callback);
			ArrayList<File> bz2Files = new ArrayList<>();
			for(String bz2FileName:bz2FileNames){
				File f = new File(saveToDir, bz2FileName);
				// Files that were already present from earlier runs also count here, because the
				// check reads the disk, not the download result.
				if(f.exists() && f.length()>0) bz2Files.add(f);
			}
			if(bz2Files.size()>0) {
				File[] res_ = new File[bz2Files.size()];
				bz2Files.toArray(res_);
				result.put(stationID, res_);
			}
			else result.put(stationID,  new File[0]);
		}
		return result;
	}
	public void disConnect(){
		// Errors while disconnecting are ignored.
		try{sftp.disConnect();}catch(Exception ex){}
	}
	public boolean connected(){
		return sftp.connected();
	}
	public TirtlNetClock getCurrentTimeOnServer(long timeUTC, int addDays){
		return new TirtlNetClock(timeUTC, addDays, 0, timezone);
	}
	public TirtlNetClock getCurrentTimeOnServer(int[] ymd_on_server, int addDays){
		return new TirtlNetClock(ymd_on_server, addDays, timezone);
	}
}
