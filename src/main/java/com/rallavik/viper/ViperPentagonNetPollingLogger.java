/*
 * Polls a Viper station over FTP by asking for one .vbv file per hour over the last 21 days, and
 * remembers which hours have already been fetched. getDataFilesWaiting builds the hourly names
 * with toViperName and drops any name found in the station's registry. doRetrieveData downloads
 * each remaining name and appends it to that registry, so later polls skip it. The registry is a
 * text file named after clientStationId in the destination folder, with one name per line, and it
 * is reloaded from disk on every call.
 */
package com.rallavik.viper;

import com.wellalin.ftp.polling.TrafficLoggerFTPConnection;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.traffic.common.TimeUtils;
import com.vaultagemedia.apputils.ProgressMeter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ViperPentagonNetPollingLogger extends TrafficLogger {

	private final TrafficLoggerFTPConnection ftp = new TrafficLoggerFTPConnection();

	/**
	 * Multiplied by 24, this gives 504 hourly names per poll before filtering.
	 */
	private static final int HISTORY_DAYS = 21;
	
	@Override
	public TrafficLoggerInfo getInfo() {
		final TrafficLoggerInfo info = new TrafficLoggerInfo("ViperNet", "Pentagon Systems", "0.2");
		info.setSupportedOperations( false, true );
		info.supports_QuickPolling = true;
		return info;
	}

	@Override
	protected void doConnect() throws TrafficLoggerConnectionException {
		ftp.connect( details );
	}

	@Override
	public void disconnect() throws Exception {
		ftp.disConnect();
	}

	@Override
	public boolean connected() {
		return ftp.connected();
	}

	@Override
	protected void doRetrieveData(TrafficLoggerDataFile dataFile, File[] storage, String downloadFormat, boolean deleteAfterDownload,ProgressMeter meter) throws Exception {
		// The name is the relative path built by toViperName, for example
		// 2013/130211/13021117.vbv, below wellalin/BassHwy of the login folder. Only storage[0]
		// receives the download. An hour the site lacks lands nothing and stays unregistered, so
		// the next poll asks for it again; a lost connection still ends the poll.
		try {
			ftp.get("wellalin/BassHwy/" + dataFile.getName(), storage[0]);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			return;
		}
		// Registration happens only after get returns normally. The registry is reloaded here
		// rather than shared with getDataFilesWaiting, so each download reads and then rewrites
		// the whole file.
		DailyDataRegistry.load(details.getDestinationFolder(), details.clientStationId).registerHourlyFileWasDownloaded(dataFile.getName(), details.getDestinationFolder(), details.clientStationId);
	}

	@Override
	public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception {
		TrafficLoggerDataFile[] result = null;
		ArrayList<TrafficLoggerDataFile> list = new ArrayList<TrafficLoggerDataFile>();
		//load registry of downloaded hourly data
		final DailyDataRegistry dbReg = DailyDataRegistry.load(details.getDestinationFolder(), details.clientStationId);
		dbReg.getEntries();
		GregorianCalendar gc = new GregorianCalendar();
		// Counting starts from today's midnight, so hours of the current day are never requested.
		// If midnight is 2013-02-12 00:00, the first name is "2013/130211/13021123.vbv" and the
		// last, 504 hours back, is for 2013-01-22 00:00.
		TimeUtils.resetMidnight(gc);
		TrafficLoggerDataFile tldf = null;
		String s;
		for(int idx=0; idx<HISTORY_DAYS*24; idx++){
			gc.add(Calendar.HOUR_OF_DAY, -1);//get 1,2,3,4,5,6,7,.... hours before today's midnight
			s = toViperName(gc);
			// Names are compared as exact strings against the registry lines.
			if( !dbReg.contains(s) ){
				tldf = new ViperDataFile( s );
				list.add( tldf );
			}
		}
		// If every hour is already registered, this returns an empty array rather than null.
		result = new ViperDataFile[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * Builds "20YY/YYMMDD/YYMMDDHH.vbv". For 17:00 on 11 Feb 2013, ymdh is {13,2,11,17} and the
	 * result is "2013/130211/13021117.vbv". The folder year is "20" followed by the unpadded year
	 * minus 2000, so 2005 gives "205" while the date part pads it to "05".
	 */
	private String toViperName(GregorianCalendar gc) {
		int[] ymdh = new int[4];
		ymdh[0] = gc.get(Calendar.YEAR)-2000;
		ymdh[1] = gc.get(Calendar.MONTH)+1;
		ymdh[2] = gc.get(Calendar.DAY_OF_MONTH);
		ymdh[3] = gc.get(Calendar.HOUR_OF_DAY);
		StringBuilder date = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		
		sb.append("20"); //assume 20XX
		sb.append(ymdh[0]);
		sb.append("/");
		if (ymdh[0] < 10){
			date.append(0);
		}
		date.append(ymdh[0]);
		if (ymdh[1] < 10){
			date.append(0);
		}
		date.append(ymdh[1]);
		if (ymdh[2] < 10){
			date.append(0);
		}
		date.append(ymdh[2]);
		sb.append(date);
		// The same six-digit date serves both as the folder name and as the start of the file
		// name, followed by the two-digit hour.
		sb.append("/").append(date); 
		if (ymdh[3] < 10){
			sb.append(0);
		}
		sb.append(ymdh[3]);
		sb.append(".vbv");
		
		//"2013/130211/13021117.vbv"
		return sb.toString();
	}
	
	//====================================================================================
	// Classes
	//====================================================================================

	private static class DailyDataRegistry {
		/**
		 * db is the file that loadData reads; saveData rebuilds the same path from dir and
		 * stationID instead of using db.
		 */
		private File db;
		private final List<String> entries = new ArrayList<String>();

		//========================================================================================
		// Getters

		public List<String> getEntries() {
			return entries;
		}

		//========================================================================================


		public boolean contains( final String name ) {
			return entries.contains( name );
		}

		//========================================================================================

        public static DailyDataRegistry load( final File dir, final String stationID ) throws Exception {
                // Creating the folder here, and the file in loadData, lets a first poll start from
                // an empty registry instead of failing.
                dir.mkdirs();

                final DailyDataRegistry result = new DailyDataRegistry();
                result.db = new File( dir, stationID + ".txt" );
                result.loadData();
                return result;
        }

        private void loadData() throws Exception {
                db.createNewFile();
                entries.clear();
                final LineNumberReader lnr = new LineNumberReader( new FileReader( db ));
                try {
                        // Each line becomes one entry, and repeated lines are kept because
                        // contains only checks for presence.
                        while( lnr.ready() ) {
                                entries.add( lnr.readLine() );
                        }
                } finally {
                        lnr.close();
                }
        }

        private void saveData( final File dir, final String stationID ) throws FileNotFoundException {
                final PrintWriter pw = new PrintWriter( new File( dir, stationID + ".txt" ) );
                try {
                        for( final String s : entries ) {
                                pw.println( s );
                        }
                } finally {
                        pw.flush();
                        pw.close();
                }
        }

        public void registerHourlyFileWasDownloaded( final String name, final File dir, final String stationID ) throws FileNotFoundException {
                // The name is added in memory first and then the whole list is rewritten to the
                // file. Nothing checks for duplicates.
                entries.add( name );
                saveData( dir, stationID );
        }
	}
}
