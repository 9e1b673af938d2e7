/*
 * Keeps a per-station list of days already downloaded in a local text file named after the station
 * ID, one line per day. load reads the file into an in-memory list, creating it if absent.
 * Register and deregister change that list by day equality, re-sort it and rewrite the whole file.
 * Lookups read only the in-memory list, so changes made to the file by others after loading are
 * not seen.
 */
package com.mibevia.tirtl;

import com.vaultagemedia.io.StringTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Record which days have been downloaded for a station.
 * This is not touching Tirtl servers but rather is a local record, kept in {stationID}.txt
 * */
public class TirtlNetDailyDataRegistry {
	static class DailyDataRegistryEntry extends DateCode{
		public DailyDataRegistryEntry(int[] ymd) {
			super(ymd);
		}
		/**
		 * Reads "year/month/day[,timeEntered[,numberOfFiles]]"; the month on disk is one-based and
		 * is decremented, so a stored 3 becomes 2, and toString adds the one back.
		 */
		public static DailyDataRegistryEntry fromString(String line){
		    String[] day_entered = StringTool.split(line, ',');
			final int[] ymd = StringTool.splitInt(day_entered[0], "/");
			ymd[1]--;
			DailyDataRegistryEntry result = new DailyDataRegistryEntry(ymd);
			if(day_entered.length>1){
                result.timeEntered = Long.parseLong(day_entered[1]);
                if(day_entered.length>2) result.numberOfFiles = Integer.parseInt(day_entered[2]);
            }         
			return result;
        }
		/**
		 * @return Y/m/d,timeEnteredUTC,numberofFiles
		 * */
		@Override
		public String toString(){
            return year+"/"+(month+1)+"/"+day + "," + timeEntered + "," + numberOfFiles;
        }
		public int numberOfFiles;
		public long timeEntered;
	}
	private File db;
	private TirtlNetDailyDataRegistry(){}
	public static TirtlNetDailyDataRegistry load(File dir, String stationID) throws Exception{
	    dir.mkdirs();
		TirtlNetDailyDataRegistry result = new TirtlNetDailyDataRegistry();
		result.db = new File(dir, stationID+".txt");
		result.loadData();
		return result;
	}
	/**
	 * A day already listed is left untouched and false is returned; a new one gets the current
	 * time and file count, and the list is sorted and saved.
	 */
	public boolean registerFileWasDownloaded(TirtlNetDailyCompositeFile file, int numberOfBZ2Files) throws FileNotFoundException{
		final DailyDataRegistryEntry entry = new DailyDataRegistryEntry(file.getYMD_OnServer());
		if(!entries.contains(entry)){
			entries.add(entry);
            entry.timeEntered = System.currentTimeMillis();
            entry.numberOfFiles = numberOfBZ2Files;
			Collections.sort(entries);
			save();
			return true;
		}
		return false;
	}
	public boolean deRegisterFileWasDownloaded(TirtlNetDailyCompositeFile file) throws FileNotFoundException{
	    return deRegisterFileWasDownloaded(file.getYMD_OnServer());
	}
    /**
     * Removal matches by the date fields alone through DateCode's equality; the file is rewritten
     * only when something was removed.
     */
    public boolean deRegisterFileWasDownloaded(int[] ymd) throws FileNotFoundException{
        final DailyDataRegistryEntry entry = new DailyDataRegistryEntry(ymd);
        final boolean result = entries.remove(entry);
        if(result){
            Collections.sort(entries);
            save();
        }
        return result;
    }
	private void save() throws FileNotFoundException{
		// FileOutputStream truncates the file, so the saved content is exactly the current list.
		PrintWriter ps = new PrintWriter(new FileOutputStream(db));
		try{
			for(DailyDataRegistryEntry e:entries){
				ps.println(e.toString());
				ps.flush();
			}
		}finally{
			ps.close();
		}
	}
	private final List<DailyDataRegistryEntry> entries = new ArrayList<>();
	private void loadData() throws Exception{
		// Creates an empty file when none exists, so a new station starts with no days registered.
		db.createNewFile();
		entries.clear();
		final LineNumberReader lnr = new LineNumberReader(new FileReader(db));
		try{
			while(lnr.ready()){
				DailyDataRegistryEntry entry = DailyDataRegistryEntry.fromString(lnr.readLine());
				// Duplicate days in the file keep only their first line.
				if(!entries.contains(entry)) entries.add(entry);
			}
		}finally{
			lnr.close();
		}
	}
	public boolean hasDayBeenDownloaded(TirtlNetDailyCompositeFile file) throws Exception {
		DailyDataRegistryEntry entry = new DailyDataRegistryEntry(file.getYMD_OnServer());
		return entries.contains(entry);
	}
}
