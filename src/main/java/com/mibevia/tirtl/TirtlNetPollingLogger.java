/*
 * Adapts a TirtlNet connection to the polling system's TrafficLogger contract. doConnect opens the
 * connection, creates a local BZ2 folder and applies device-specific settings to config.
 * getDataFilesWaiting then lists the recent days not yet in the station registry, and
 * doRetrieveData downloads each day's 15-minute vehicle files into that folder, converts them to a
 * GEOCOUNTS raw file and registers the day. Extended commands count, delete, download, reconvert
 * and reindex local data for one or all stations. Because config.bz2DataDir is only set in
 * doConnect, a successful connect must come before any retrieval, polling or extended command.
 */
package com.mibevia.tirtl;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.pollingsystem.CommandHelpItem;
import com.wellalin.pollingsystem.EnumLoggerUnits;
import com.wellalin.pollingsystem.LoggerStatus;
import com.wellalin.pollingsystem.PollingFilenameConvention;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.traffic.codecs.tirtl.TirtlReader2;
import com.wellalin.traffic.codecs.tirtl.TirtlRecord;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.vaultagemedia.apputils.ProgressMeter;
import com.vaultagemedia.io.StringTool;

import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.WKClassificationSystemName;
import geocounts.traffic.formats.operators.RebuildHourlyTalliesFromVehicles;
import geocounts.traffic.formats.operators.RemoveVehicleClasses;
import geocounts.traffic.formats.operators.SetVehicleFieldsForTwoDetectors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TirtlNetPollingLogger extends TrafficLogger {
	/**
	 * Filled in by doConnect from the connection details, then read by every download, conversion
	 * and registry call.
	 */
	public final TirtlNetPollingLoggerConfig config = new TirtlNetPollingLoggerConfig();
	private final TirtlNet tirtlNet;
	public TirtlNetPollingLogger() {
		tirtlNet = new TirtlNet();
	}

	@Override
	public TrafficLoggerInfo getInfo() {
		TrafficLoggerInfo info = new TrafficLoggerInfo("TirtlNet", "CEOS", "1.2");
		info.setSupportedOperations(false, true);
		// Quick polls are served by doQuickPoll, which converts only the latest files into
		// tallies.
		info.supports_QuickPolling = true;
		return info;
	}

	@Override
	protected void doConnect() throws TrafficLoggerConnectionException {
		try {
			tirtlNet.timezone = details.timeZone;
			// The password field is used as the path of a passphrase file, not as a password.
			File passphraseFile = new File(details.password);
			tirtlNet.connect(details.IPAddress, details.port, details.userName, passphraseFile,details.remoteFolder);
		}catch(Exception ex) {
            // Any failure during connect is reported as HOST_NOT_LISTENING, with the original
            // exception as the cause.
            throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.HOST_NOT_LISTENING, details, ex);
		}
		// Config is only filled after the connection succeeds, so a failed connect leaves the
		// earlier values in place.
		config.stationID = details.deviceID;
		config.vehicleClassID = "austroads94";
		// Downloaded files and the per-station registry both live under this folder, so mkdirs
		// creates it before any download is attempted.
		config.bz2DataDir=new File(details.getPrivateFolder(),"tirtlnet");
		config.bz2DataDir.mkdirs();
		if( details.deviceSpecific!=null) {
			updateConfig(details.deviceSpecific);
		}
	}

	/**
	 * Reads '|'-separated settings; for example "removecars=1|vc_3=true" marks classes 1 and 2 for
	 * removal and then turns class 3 back on. A name that is not a ConfigFields constant makes
	 * valueOf throw, and that field is skipped.
	 */
	private void updateConfig(String deviceSpecific) {
		String[] fields = StringTool.split(deviceSpecific, '|');
		for(String field:fields) {
			Name_Index_Value niv = new Name_Index_Value(field);
			try {
				ConfigFields.valueOf(niv.name).set(niv.index,niv.value,config);
			}catch(Exception ignore) {
			}
		}
	}

	/**
	 * Splits one "name_index=value" field at the first underscore; for example "vc_5=false" gives
	 * name "vc", index 5 and value "false". Without an underscore the index stays -1.
	 */
	class Name_Index_Value {
		public String name;
		public int index = -1;
		public String value;

		private Name_Index_Value(String field) {
			String[] nameValue = StringTool.split(field, '=');
			value = nameValue[1];
			int posIndex = nameValue[0].indexOf('_');
			if( posIndex>-1 ) {
				name = nameValue[0].substring(0, posIndex);
				index = Integer.parseInt(nameValue[0].substring(posIndex + 1));
			}else {
				name = nameValue[0];
			}
		}
	}

	/**
	 * The constant names are the setting names accepted in the device-specific string, and each
	 * one applies its setting to the given config.
	 */
	enum ConfigFields {
		removecars {
			@Override
			public void set(int ignore,String value, TirtlNetPollingLoggerConfig c) {
				c.setVehicleClass(1, false);
				c.setVehicleClass(2, false);
			}
		},vc{
			@Override
			public void set(int vclass,String value,TirtlNetPollingLoggerConfig c) {
				c.setVehicleClass(vclass,Boolean.parseBoolean(value));
			}
		};

		public abstract void set(int index,String value, TirtlNetPollingLoggerConfig c);
	}

	public class TirtlNetPollingLoggerConfig {
		public String stationID; 

		private TirtlNetPollingLoggerConfig() {}

		public String vehicleClassID="austroads94";
		/**
		 * Vehicle classes to strip from the per-vehicle output. Turning a class off twice lists it
		 * twice, and a single later "on" removes only one copy, so the class stays listed.
		 */
		public final List<Integer> removeVehicleClasses= new ArrayList<Integer>();
		public File bz2DataDir;
		
		public void setVehicleClass(int vclass,boolean isOn) {
			if(isOn) {
				if( removeVehicleClasses.contains(vclass)) {
					// Integer.valueOf makes the remove(Object) overload run, so the class number
					// is not taken as a list position.
					removeVehicleClasses.remove(Integer.valueOf(vclass));
				}
			}else {
				removeVehicleClasses.add(vclass);
			}
		}
		public boolean shouldRemoveVehicleClasses() {
			return removeVehicleClasses.size()>0;
		}
		/**
		 * Copied to an int array because RemoveVehicleClasses is built from one in
		 * convertToGEOCOUNTSRaw.
		 */
		public int[] removedVehicleClasses() {
			int[] result = new int[removeVehicleClasses.size()];
			for(int i=0;i<removeVehicleClasses.size();i++) {
				result[i]=removeVehicleClasses.get(i);
			}
			return result;
		}
		
		private boolean overrideExisting=false;
	}

	
	@Override
	public void disconnect() throws Exception {
		tirtlNet.disConnect();
	}

	@Override
	public boolean connected() {
		return tirtlNet.connected();
	}

	@Override
	public LoggerStatus getLoggerStatus() throws Exception {
		LoggerStatus result = new LoggerStatus();
		// A day offset of 0 asks for the server clock at the local current time.
		result.currentTime = tirtlNet.getCurrentTimeOnServer(System.currentTimeMillis(),0).getTimeInMillis();
		result.engineeringUnits = EnumLoggerUnits.METRIC;
		result.stationId = config.stationID;
		return result;
	}

	/**
	 * Number of past days that getDataFilesWaiting scans, and the default span for reindex.
	 */
	final int HISTORY_DAYS = 60;
	

	/**
	 * Name of the subfolder of bz2DataDir that loadRegistry reads.
	 */
	final String REGISTRY="registry";
	final String TIRTLNET="tirtlnet";

	/**
	 * Station argument meaning every station; countday and deleteday compare it ignoring case, the
	 * other commands compare it exactly.
	 */
	private String ALL = "_all_";

    /**
     * The constant names are the command words. params lists, in order, the positional arguments
     * that follow the command word, and getExtendedCommandHelp publishes them as help.
     */
    enum ExtendedCommand implements NameDescriptionInterface {
    	countday("Count local BZ2 files in one day",new String[] {"year","month","day","stationid"}),
    	deleteday("Delete local BZ2 files in one day",new String[] {"year","month","day","stationid"}),
    	downloadday("Download BZ2 files at station for one or more days",new String[] {"year","month","day","overrideexisting","days","stationid"}),
    	bz2gc("Recompute local GEOCOUNTS daily files from local BZ2 data for station",new String[] {"output_dir_root","stationid"}),
		bz2gc_day("Recompute local GEOCOUNTS daily files from local BZ2 data for all stations on one day",new String[] {"year","month","day","output_dir_root"}),
    	reindex("Recompute the daily download index",new String[] {"output_dir_root","stationid","days"}),
        ;

        private String help;
    	private String[] params;
        ExtendedCommand(String h,String[] params) {
            help=h;
            this.params=params;
        }
		@Override
		public String getId() {
			return name();
		}

		@Override
		public String getDescription() {
			return help;
		}
    }
    
	@Override
	public void getExtendedCommandHelp(List<CommandHelpItem> result) throws Exception {
		for( ExtendedCommand extcommand : ExtendedCommand.values()) {
			CommandHelpItem item = new CommandHelpItem(extcommand.getId(), extcommand.getDescription());
			for(String p:extcommand.params) {
				item.addParam(p, null);
			}
			result.add(item);
		}
	}

	@Override
	public Object runExtendedCommand(String[] command,ProgressMeter meter) throws Exception {
		Object result = null;

		// valueOf throws on a command word that is not a constant, so an unknown command fails
		// before any work starts.
		ExtendedCommand extcommand = ExtendedCommand.valueOf(command[0]);

		selectcmd: switch (extcommand) {
		
		case countday:{
			int[] ymd = new int[3];
			ymd[0] = Integer.parseInt(command[1]);
			// The month argument is 1-based and is stored 0-based, so 3 becomes 2.
			ymd[1] = Integer.parseInt(command[2])-1;
			ymd[2] = Integer.parseInt(command[3]);

			String stationID = config.stationID;
			// The station is optional; _all_ turns it into null, which is passed to the filter in
			// place of a station.
			if( command.length>4) {
				stationID = command[4];
				if( stationID.equalsIgnoreCase(ALL) ) {
					stationID = null;
				}
			}
			
			BZ2FileFilter filter = new BZ2FileFilter(stationID);
			filter.ymd[0]=ymd[0];
			filter.ymd[1]=ymd[1];
			filter.ymd[2]=ymd[2];
			
			// the filter gathers the counts while the directory is listed
			config.bz2DataDir.list(filter);

			// When all stations were counted, the station list comes from what the filter saw
			// during the listing.
			return "Stations: "+(stationID!=null?stationID:filter.stations())+" files: "+filter.countInOut[0]+" bytes:"+filter.size;
		}

		case deleteday:{
			int[] ymd = new int[3];
			ymd[0] = Integer.parseInt(command[1]);
			ymd[1] = Integer.parseInt(command[2])-1;
			ymd[2] = Integer.parseInt(command[3]);
			
			String stationID = config.stationID;
			if( command.length>4) {
				stationID = command[4];
				if( stationID.equalsIgnoreCase(ALL) ) {
					stationID = null;
				}
			}
			deleteBZ2FilesInDay(ymd,stationID);
			break selectcmd;
		}
		case downloadday:{
			// Always false here, so the remote files are left in place.
			boolean deleteAfterDownload=false;
			
			TimeUtils.DateTimeElements dte = new TimeUtils.DateTimeElements();
			dte.year = Integer.parseInt(command[1]);
			dte.month = Integer.parseInt(command[2])-1;
			dte.day = Integer.parseInt(command[3]);
			
			// The override argument is required; anything but "true" is false.
			boolean overrideExisting = Boolean.parseBoolean(command[4]);
			int days=1;
			if( command.length>5) {
				days = Integer.parseInt(command[5]);
			}
			List<String> stationIDs = new ArrayList<String>();
			if(command.length>6) {
				if( command[6].equals(ALL)) {
					stationIDs.addAll(tirtlNet.getAllStationIDs());
				}else {
					stationIDs.add(command[6]);
				}
			}else {
				stationIDs.add(config.stationID);
			}

			// Each day's date comes back from the server clock at offset i from the start date
			// rather than being incremented here, so a span of days can cross month ends.
			for(int i=0;i<days;i++) {
				TirtlNet.TirtlNetClock clock = tirtlNet.getCurrentTimeOnServer(new int[]{dte.year,dte.month,dte.day},i);
				int[] ymd = clock.ymdh_on_server;
				for(String stationID : stationIDs) {
					// ymd[1] is 0-based, so 1 is added back for display.
					meter.action("Downloading "+ymd[0]+"/"+(ymd[1]+1)+"/"+ymd[2]+" from "+stationID);
					TirtlNetDailyCompositeFile dailyFile = TirtlNetDailyCompositeFile.create15MinsVehFiles(stationID, 
							ymd, clock.timezoneOffsetHours, clock.timezoneOffsetMins,tirtlNet.filesAreBZ2);
					tirtlNet.get15mVehicleFiles(dailyFile, config.bz2DataDir, overrideExisting, deleteAfterDownload,new CallbackFromTirtlNet(meter));
				}
			}
			break selectcmd;
		}
		case bz2gc:{
			List<String> stationIDs = new ArrayList<String>();
			if(command.length>2) {
				if( command[2].equals(ALL)) {
					stationIDs.addAll(tirtlNet.getAllStationIDs());
				}else {
					stationIDs.add(command[2]);
				}
			}else {
				stationIDs.add(config.stationID);
			}
			
			int stationsDone=0;
			int convertedFiles=0;
			for(String stationID:stationIDs) {
				// command[1] is the output root, and each station writes into its own subfolder.
				File output = new File(command[1],stationID);
				// Per-date progress is only shown for a single station; with several stations,
				// progress is reported per station below.
				convertedFiles+=bz2gc(stationID,output,(stationIDs.size()==1)?meter:null);	
				stationsDone++;
				// For example, with 3 stations and 2 done, rint(66.67) reports 67.
				meter.progress((int)(Math.rint(100.0*stationsDone/stationIDs.size())));
			}
			result = convertedFiles+" files converted";
			break selectcmd;
		}
		case bz2gc_day:{
			int stationsDone=0;
			int convertedFiles=0;
			
			int[] ymd = new int[3];
			ymd[0] = Integer.parseInt(command[1]);
			ymd[1] = Integer.parseInt(command[2])-1;
			ymd[2] = Integer.parseInt(command[3]);
			DateCode dc = new DateCode(ymd);

			// Always covers every station known to the server; command[4] is the output root.
			List<String> stationIDs = tirtlNet.getAllStationIDs();
			for(String stationID:stationIDs) {
				File output = new File(command[4],stationID);
				// mkdir creates only the station folder, so the output root must already exist.
				output.mkdir();
				boolean didConvert = false;
				// A failure for one station is reported to the meter and the loop moves on to the
				// next station.
				try{
					didConvert = bz2gc_station_day(stationID, dc, output);
				}catch(Exception ex) {
					meter.error("Crashed on "+stationID+":"+dc.toString(), ex);
				}
				if(didConvert) {
					convertedFiles++;
				}
				stationsDone++;
				meter.progress((int)(Math.rint(100.0*stationsDone/stationIDs.size())));
			}
			result = convertedFiles+" files converted";
			break selectcmd;
		}
		// Brings the registry in line with the GEOCOUNTS files on disk: for each day from
		// yesterday back, an existing output file registers the day and a missing one deregisters
		// it. Only calls that return true are counted.
		case reindex:{
			int numberOfDaysHistory=HISTORY_DAYS;
			List<String> stationIDs = new ArrayList<String>();
			if(command.length>2) {
				if( command[2].equals(ALL)) {
					stationIDs.addAll(tirtlNet.getAllStationIDs());
				}else {
					stationIDs.add(command[2]);
				}
			}else {
				stationIDs.add(config.stationID);
			}
			if(command.length>3) {
				numberOfDaysHistory = Integer.parseInt(command[3]);
			}
			
			long currentTime = System.currentTimeMillis();
			int stationsDone=0;
			int[] counted = new int[2];
			for(String stationID:stationIDs) {
				TirtlNetDailyDataRegistry dbReg = loadRegistry(stationID);
				for(int i=0;i<numberOfDaysHistory;i++) {
					TirtlNet.TirtlNetClock clock = tirtlNet.getCurrentTimeOnServer(currentTime,-(i+1));
					TirtlNetDailyCompositeFile dailyFile = createCompositeFile(clock);
					dailyFile.setStationID(stationID);

					File outputDir = new File(command[1],stationID);
					File gcOutputFile = new File(outputDir,dailyFile.getName());
					if(gcOutputFile.exists()) {
						// A count of -1 is recorded, because no files were downloaded in this run.
						if(dbReg.registerFileWasDownloaded(dailyFile,-1)) {
							counted[0]++;
						}
					}else {
						if( dbReg.deRegisterFileWasDownloaded(dailyFile)) {
							counted[1]++;
						}
					}
				}
				// Progress is only reported when more than one station is being reindexed.
				if(stationIDs.size()>1) {
					stationsDone++;
					meter.progress((int)(Math.rint(100.0*stationsDone/stationIDs.size())));
				}
			}
			result = counted[0]+" files registered "+counted[1]+" files deregistered";
			break selectcmd;
		}
		}
		return result;
	}

	/**
	 * Listing the folder through the filter gathers the station's dates, and each date is then
	 * converted. Returns how many days produced an output file, reporting progress per date when a
	 * meter is given.
	 */
	private int bz2gc(String stationID,File outputDir,ProgressMeter meter) throws Exception {
		BZ2FileFilter filter = new BZ2FileFilter(stationID);
		// the filter collects the dates while the directory is listed
		config.bz2DataDir.listFiles(filter);
		int convertedFiles=0;
		
		int datesDone=0;
		for(DateCode dateCode:filter.datesCounted) {
			boolean didConvert = bz2gc_station_day(stationID,dateCode,outputDir);
			datesDone++;
			if(didConvert) {
				convertedFiles++;
			}
			
			if( meter !=null) {
				meter.progress((int)(Math.rint(100.0*datesDone/filter.datesCounted.size())));
			}
		}
		return convertedFiles;
	}

	/**
	 * Requires all 96 quarter-hour files of the day (24 × 4) and keeps the per-vehicle records.
	 * The output name comes from the composite file once the station is set on it.
	 */
	private boolean bz2gc_station_day(String stationID, DateCode dateCode, File outputDir) throws Exception {
		TirtlNet.TirtlNetClock clock = tirtlNet.getCurrentTimeOnServer(new int[]{dateCode.year,dateCode.month,dateCode.day},0);
		TirtlNetDailyCompositeFile dailyFile = createCompositeFile(clock);
		dailyFile.setStationID(stationID);
		File gcOutputFile = new File(outputDir,dailyFile.getName());
		return convertToGeoCounts(config.bz2DataDir, dailyFile, true, 96, gcOutputFile);
	}

	/**
	 * Lists the station's files for the given day (month 0-based) through the filter and deletes
	 * them; delete results are not checked.
	 */
	public void deleteBZ2FilesInDay(int[] ymd, String stationID) {
		BZ2FileFilter filter = new BZ2FileFilter(stationID);
		filter.ymd[0]=ymd[0];
		filter.ymd[1]=ymd[1];
		filter.ymd[2]=ymd[2];
		
		File[] files = config.bz2DataDir.listFiles(filter);
		for(File f:files){
			f.delete();
		}
	}

	private GeocountsFilenamingConvention fnc = new GeocountsFilenamingConvention();

	@Override
	public PollingFilenameConvention getDefaultNamingConvention() {
		return fnc; 
	}

	/**
	 * Each station's registry is loaded from the shared registry folder on every call.
	 */
	private TirtlNetDailyDataRegistry loadRegistry(String stationID) throws Exception {
		return TirtlNetDailyDataRegistry.load(new File(config.bz2DataDir,REGISTRY),stationID);
	}

	@Override
	protected void doRetrieveData(TrafficLoggerDataFile dataFile, File[] outputFile, String downloadFormat, boolean deleteAfterDownload,
		      ProgressMeter meter) throws Exception {
		TirtlNetDailyCompositeFile dailyFile = (TirtlNetDailyCompositeFile)dataFile;
		CallbackFromTirtlNet callback = new CallbackFromTirtlNet(meter);
		// Every 15-minute file of the day is fetched into bz2DataDir before conversion, and the
		// callback counts how many were downloaded.
		tirtlNet.get15mVehicleFiles(dailyFile, config.bz2DataDir, config.overrideExisting, deleteAfterDownload,callback);
		if( !convertToGeoCounts(config.bz2DataDir, dailyFile, true, 96, outputFile[0])) {
			// A day with a file missing is offered again; one with every file but no vehicle is registered.
			for( String fileName : dailyFile.getAll15MinutesForDay()) {
				if( !new File(config.bz2DataDir,fileName).exists()) return;
			}
		}
		TirtlNetDailyDataRegistry dbReg = loadRegistry(dailyFile.getStationID());
		// The download count from this run is stored with the day, which removes the day from
		// later getDataFilesWaiting lists.
		dbReg.registerFileWasDownloaded(dailyFile,callback.numberOfFilesDownloaded);
	}
	
	@Override
	protected void doQuickPoll(TrafficLoggerDataFile dataFile, File[] outputFile) throws Exception {
		TirtlNetDailyCompositeFile dailyFile = (TirtlNetDailyCompositeFile)dataFile;
		ArrayList<String> stationIDs = new ArrayList<String>();
		stationIDs.add(dailyFile.getStationID());
		tirtlNet.getMostRecent15mFiles(stationIDs,config.bz2DataDir, config.overrideExisting,null);
		convertToGeoCounts(config.bz2DataDir,dailyFile,false,4,outputFile[0]);
	}

	@Override
	public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception {
		// The registry is always read for the configured station, since createCompositeFile also
		// uses it.
		TirtlNetDailyDataRegistry dbReg = loadRegistry(config.stationID);
		
		ArrayList<TirtlNetDailyCompositeFile> filesNotFound = new ArrayList<TirtlNetDailyCompositeFile>();
		if( quickPoll ) {
			// A quick poll offers only the current server day, without checking the registry.
			TirtlNet.TirtlNetClock clock = tirtlNet.getCurrentTimeOnServer(System.currentTimeMillis(),0);

			TirtlNetDailyCompositeFile dailyFile = createCompositeFile(clock);
			filesNotFound.add(dailyFile);
		}else {
			long currentTime = System.currentTimeMillis();
			for(int i=0;i<HISTORY_DAYS;i++) {
				// Offsets run from -1 to -60, so today is never included in a full poll.
				TirtlNet.TirtlNetClock clock = tirtlNet.getCurrentTimeOnServer(currentTime,-(i+1));
				TirtlNetDailyCompositeFile dailyFile = createCompositeFile(clock);
				if( dbReg.hasDayBeenDownloaded(dailyFile)) {
					continue;
				}
				filesNotFound.add(dailyFile);
			}
		}

		TirtlNetDailyCompositeFile[] result = new TirtlNetDailyCompositeFile[filesNotFound.size()];		
		filesNotFound.toArray(result);
		return result;
	}

	/**
	 * Names the file for config.stationID; callers working on other stations replace the ID with
	 * setStationID.
	 */
	private TirtlNetDailyCompositeFile createCompositeFile(TirtlNet.TirtlNetClock clock) {
		return TirtlNetDailyCompositeFile.create15MinsVehFiles(config.stationID, 
				clock.ymdh_on_server, clock.timezoneOffsetHours, clock.timezoneOffsetMins,tirtlNet.filesAreBZ2);
	}



	/**
	 * Decodes every present 15-minute file into one vehicle list and a per-lane count array.
	 * Returns false without writing when fewer than minFiles were found or no vehicle was decoded;
	 * otherwise it writes the GEOCOUNTS file and returns true.
	 */
	private boolean convertToGeoCounts(File bz2DataDir, TirtlNetDailyCompositeFile tirtlFile,boolean addVehicleRecsToOutput,
			int minFiles,File gcOutputFile) throws Exception {
		TirtlReader2 decoder = new TirtlReader2();
		decoder.options.CONVERT_NEGSPEED_TO_CHANNEL=true;
		List<TirtlRecord> tirtlVehs = new ArrayList<TirtlRecord>();
		int[] out_countInlanes100= new int[100];
		int countFiles=0;

		for( String fileName : tirtlFile.getAll15MinutesForDay()) {
			File bz2File = new File(bz2DataDir,fileName);
			if( !bz2File.exists()) {
				continue;
			}
			// Lanes are counted into a 100-slot array, which toLanes then turns into a list of
			// lanes that were used.
			decoder.load(bz2File, tirtlVehs, out_countInlanes100, true);
			countFiles++;
		}

		if(countFiles<minFiles) {
			return false;
		}
		
		if(tirtlVehs.size()==0) {
			return false;
		}

		List<Integer> lanes = toLanes(out_countInlanes100);
		WellalinPRNData data = convertToGEOCOUNTSRaw(tirtlFile.getStationID(),tirtlFile.getFirstDate(),tirtlVehs, lanes, 
				decoder.options.CONVERT_NEGSPEED_TO_CHANNEL,addVehicleRecsToOutput);

		//write output file
		gcOutputFile.delete();
		RawTrafficDataFileTXTEncoder.writeData(gcOutputFile, data);
		
		return true;
	}

	/**
	 * Returns the indices with a nonzero count; for example, counts {5, 0, 7} give lanes [0, 2].
	 */
	private static List<Integer> toLanes(int[] out_countInlanes100) {
		ArrayList<Integer> lanes = new ArrayList<Integer>();
		for( int i=0; i<out_countInlanes100.length; i++) {
			if( out_countInlanes100[i]>0) lanes.add(i);
		}
		return lanes;
	}

	/**
	 * Builds a one-day GEOCOUNTS record starting at fromTime, sets up two-detector vehicle fields
	 * with axle spacings and a 10 kph classifier, and adds the vehicles. Hourly tallies are
	 * rebuilt from all vehicles before any class removal, and then either the listed classes are
	 * removed or, when per-vehicle records are not wanted, all observations are cleared.
	 */
	private WellalinPRNData convertToGEOCOUNTSRaw(String _stationID,long fromTime,
			List<TirtlRecord> tirtlVehs, List<Integer> lanes, boolean CONVERT_NEGSPEED_TO_CHANNEL,
			boolean addPerVehicleRecords) throws Exception {
		WellalinPRNData data = new WellalinPRNData();
		
		data.header.GK.encodeFrom("ceos");
		data.header.F.FV.producerVersion = "TPS 322";

		data.header.S.SR.set(fromTime,fromTime + TimeUtils.MSEC_IN_DAY);

		SetVehicleFieldsForTwoDetectors setVehicleFieldsFor2Detectors = new SetVehicleFieldsForTwoDetectors();
		setVehicleFieldsFor2Detectors.setTypeClassInfo(config.vehicleClassID, 13, 0);
		setVehicleFieldsFor2Detectors.hasAxleSpacings=true;
		setVehicleFieldsFor2Detectors.hasWeight=false;
		setVehicleFieldsFor2Detectors.addClassifier(WKClassificationSystemName._10kph);
		setVehicleFieldsFor2Detectors.operate(data);

		for( int i : lanes){
			// Lanes 32 and above get no channel in the header, but their vehicles are still added
			// below.
			if( i<32 ) {
				data.header.S.addChannel(i);
			}
		}

		for( TirtlRecord rec : tirtlVehs) {
			data.addVehicle(rec.toVehicle(CONVERT_NEGSPEED_TO_CHANNEL,false));
		}

		
		RebuildHourlyTalliesFromVehicles rebuildHourlyTalliesFromVehicles = new RebuildHourlyTalliesFromVehicles();
		rebuildHourlyTalliesFromVehicles.operate(data);	
		
		if( addPerVehicleRecords) {
			if( config.shouldRemoveVehicleClasses()) {
				RemoveVehicleClasses removeVehicleClasses = new RemoveVehicleClasses(config.removedVehicleClasses());
				removeVehicleClasses.operate(data);
			}
		}else {
			data.clearObservations();
		}
		return data;
	}
}
