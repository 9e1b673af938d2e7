/*
 * Reads a daily text log of site calls and turns it into polling-log events. load takes the date
 * from the file name and parses each line with parseLogEntry. It opens a WelcomeSiteCallEvent at
 * every call-start line and adds the later entries to the most recent call. readAll passes those
 * calls to convertDailyEvents, which numbers them and reports each entry to a
 * LogFileReaderListener. init must run first, because it sets the file these methods read.
 */
package com.welrivex.hestia;

import com.wellalin.pollingsystem.LogFileReaderListener;
import com.wellalin.pollingsystem.PollingLogFileEvent;
import com.wellalin.pollingsystem.PollingLogFileEvent.LogFileActivity;
import com.wellalin.pollingsystem.PollingLogFileReader;
import com.wellalin.traffic.common.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class WelcomeLog implements PollingLogFileReader {
	
	//PUBLIC SECTION
	//--------------
	
	//We receive data from the welcome service in the form of a text file for each day
	//The text file includes what is essentially a transcript of a failed log in attempt, a successful
	//log in as well as times when the server was connected to.
	public static int convertDir(File topsLogFileDir, File tpsLogDir) throws Exception {
		// Sums the number of calls loaded from each plain file; subdirectories are skipped.
		int result = 0;
		File[] logFiles = topsLogFileDir.listFiles();
		for(File lf : logFiles) {
			if(lf.isFile()) {
				try {
					List<WelcomeSiteCallEvent> dailyEvents = new ArrayList<WelcomeSiteCallEvent>();
					WelcomeLog reader = new WelcomeLog();
					reader.init(lf);
					reader.load(dailyEvents);
					result += dailyEvents.size();
				}
				catch(Exception ex) {
					// A failing file ends the count; the error is rethrown with that file's
					// absolute path as its message and the original error as its cause.
					throw new Exception(lf.getAbsolutePath(), ex);
				}
			}
		}
		return result;
	}
	
	/**
	 * hasTimestamp is true only for CallStart, Disconnection and UnknownTimestamped, the kinds
	 * parseLogEntry makes from lines opening with '('.
	 */
	public enum EntryType {
		CallStart("connecting", true, LogFileActivity.connecting),
		Connection_Established(null, false, LogFileActivity.files),
		AcquisitionStart(null, false, LogFileActivity.retrieving),
		AcquisitionSuccess("retrieved", false, LogFileActivity.retrieved),
		
		No_Carrier("error", false, LogFileActivity.error),
		Connection_Failed("error", false, LogFileActivity.error),
		Command_Not_Understood("error", false, LogFileActivity.error),
		Connection_Canceled(null, false, LogFileActivity.error),
		Disconnection("completed", true, LogFileActivity.completed),
		
		UnknownTimestamped(null, true, LogFileActivity.unknown),
		UnknownNoTimestamped(null, false, LogFileActivity.unknown),
		Nothing(null, false, LogFileActivity.unknown);
		
		private final String logActionId;
		/**
		 * A null action id falls back to the constant's name, so Connection_Established reports
		 * "Connection_Established" while AcquisitionSuccess reports "retrieved".
		 */
		public String logAction() {	return logActionId != null ? logActionId : this.name(); } 
		public final boolean hasTimestamp;
		public final LogFileActivity activity;
						
		private EntryType(String laction, boolean hasTimestamp, LogFileActivity act) {
			this.logActionId = laction;
			this.hasTimestamp = hasTimestamp;
			activity = act;
		}
	}
	
	/**
	 * One call to a site: the call-start entry plus every entry read after it, up to the next call
	 * start.
	 */
	public class WelcomeSiteCallEvent {
		private int[] ymd;
		public final WelcomeLogEntry start;
		/**
		 * Time of the latest timestamped entry added, or 0 if none was added.
		 */
		private long lastTime;
		
		public WelcomeSiteCallEvent(int[] ymd, WelcomeLogEntry entry) {
			this.ymd = ymd;
			this.start = entry;
			// Linked at once, because the start entry's getDateTime reads the date through this
			// call.
			entry.ce = this;
		}
		
		public String getSiteNo() { return start.siteNo; }
		
		/**
		 * Counts AcquisitionSuccess entries; convertDailyEvents reports a completed event only
		 * when this count is above zero.
		 */
		public int getFilesReturned() {
			int result = 0;
			for(WelcomeLogEntry e : this.otherEntries) {
				if(e.entryType == EntryType.AcquisitionSuccess) ++result;
			}
			return result;
		}
		
		public long getDateTime() {
			// Combines the file's date with the start entry's hour, minute and second; the month
			// is held 1-based, so one is taken off.
			GregorianCalendar gc = TimeUtils.newCalendar(ymd[0], ymd[1] - 1, ymd[2],
					this.start.hms[0], this.start.hms[1], this.start.hms[2], 0);
				return gc.getTimeInMillis();
		}
		
		public long getLastTime() { return lastTime; }
		
		public void addEntry(WelcomeLogEntry e) {
			// The link is set first, because getDateTime on a timestamped entry reads the date
			// through it.
			e.ce = this;
			this.otherEntries.add(e);
			if(e.entryType.hasTimestamp) lastTime = e.getDateTime();
		}
		
		public final ArrayList<WelcomeLogEntry> otherEntries = new ArrayList<WelcomeLogEntry>();
		
		/**
		 * Emits one event for the call start, with an empty action id and the start message, then
		 * one event per entry, named after its activity.
		 */
		public void toEvents(List<PollingLogFileEvent> result) {
			PollingLogFileEvent event = new PollingLogFileEvent(0L,
									getSiteNo(), null, getDateTime());
			event.actionId = "";
			event.otherInfo = this.start.message;
			result.add(event);
			for(WelcomeLogEntry cev : this.otherEntries) {
				event = new PollingLogFileEvent(0L,
						getSiteNo(), null, cev.getDateTime());
				event.actionId = cev.entryType.activity.name();
				event.otherInfo = cev.message;
				result.add(event);
			}
		}
	}
	
	//PRIVATE SECTION
	//---------------
	
	private void convertDailyEvents(List<WelcomeSiteCallEvent> dailyEvents, LogFileReaderListener tpsLog) throws Exception {
		// Call ids count from 1, in the order the calls were read.
		int callId = 0;
		for(WelcomeSiteCallEvent e : dailyEvents) {
			++callId;
			PollingLogFileEvent ple = toEvent(callId, e, e.start); 
			ple.actionId = LogFileActivity.connecting.name();
			tpsLog.eventRead(ple);
			
			for(int i=0; i<e.otherEntries.size(); ++i) {
				WelcomeLogEntry logEntry = e.otherEntries.get(i);
				// A closing disconnection is left to the completed event below, sent when files came back.
				if(i == e.otherEntries.size() - 1 && logEntry.entryType == EntryType.Disconnection) break;
				tpsLog.eventRead(toEvent(callId, e, logEntry));
			}
			
			// Example: entries AcquisitionSuccess, AcquisitionSuccess, Disconnection give a
			// connecting event, two retrieved events, then completed with "2" at the
			// disconnection's time, since addEntry took lastTime from it. With no files returned,
			// a final disconnection yields no event.
			int filesReturned = e.getFilesReturned();
			if(filesReturned > 0) {
				ple = new PollingLogFileEvent(0L, e.getSiteNo(), null, e.getLastTime());
				ple.actionId = LogFileActivity.completed.name();
				ple.callId = callId;
				ple.otherInfo = Integer.toString(filesReturned);
				tpsLog.eventRead(ple);
			}
		}
	}
	
	private PollingLogFileEvent toEvent(int callId, WelcomeSiteCallEvent e, WelcomeLogEntry logEntry) throws Exception {
		// Untimestamped entries take the call's start time.
		long time = logEntry.entryType.hasTimestamp ? logEntry.getDateTime() : e.getDateTime();
		PollingLogFileEvent result = new PollingLogFileEvent(0L, e.getSiteNo(), null, time);
		result.attemptId = 0;
		result.callId = callId;
		result.actionId = logEntry.entryType.logAction();
		result.otherInfo = logEntry.message;
		return result;
	}
		
	
	private File f;
	
	public void init(Object f) throws Exception {
		this.f = (File)f;
	}
			
	public void readAll(LogFileReaderListener callback) throws Exception {
		List<WelcomeSiteCallEvent> dailyEvents = new ArrayList<WelcomeSiteCallEvent>();
		load(dailyEvents);
		convertDailyEvents(dailyEvents, callback);
	}
		
	/**
	 * The file name must begin with eight digits: year, month and day. All calls from the file
	 * share this one date array.
	 */
	public void load(List<WelcomeSiteCallEvent> result) throws Exception {		
		int[] ymd= new int[3];
		ymd[0] = Integer.parseInt(f.getName().substring(0,4));
		ymd[1] = Integer.parseInt(f.getName().substring(4, 6));
		ymd[2] = Integer.parseInt(f.getName().substring(6, 8));
		
		BufferedReader reader = new BufferedReader(new FileReader(f));
		try {			
			WelcomeSiteCallEvent call = null;
			while(reader.ready()) {
				String line = reader.readLine();
				WelcomeLogEntry currentEntry = parseLogEntry(line);
				if(currentEntry.entryType == EntryType.CallStart) {
					call = new WelcomeSiteCallEvent(ymd, currentEntry);
					result.add(call);
				}
				else if(currentEntry.entryType != EntryType.Nothing) {
					// A non-blank line before the first call start finds call still null here, so
					// the file must open with a call start.
					call.addEntry(currentEntry);
				}
			}
		}
		finally {
			reader.close();
		}
	}
	
	public class WelcomeLogEntry {
		private WelcomeSiteCallEvent ce; //Need to know which call event this belongs too
		public final EntryType entryType;
		public String siteNo;
		public boolean hasStationID() { return siteNo != null; }
		/**
		 * Filled only for timestamped lines; other entries borrow the call's start time in
		 * getDateTime.
		 */
		public final int[] hms = new int[3];
		public String message;
				
		public WelcomeLogEntry(EntryType et) { this.entryType = et; }
		
		public long getDateTime() {
			if(this.entryType.hasTimestamp) {
				GregorianCalendar gc = TimeUtils.newCalendar(this.ce.ymd[0], this.ce.ymd[1] - 1, this.ce.ymd[2],
					this.hms[0], this.hms[1], this.hms[2], 0);
				return gc.getTimeInMillis();
			}
			else return this.ce.getDateTime();
		}
		
	}
			
	private WelcomeLogEntry parseLogEntry(String line) {
		if(line == null || line.length() == 0) return new WelcomeLogEntry(EntryType.Nothing);
		else {
			WelcomeLogEntry result = null;
			String msg = null;
			
			// Timestamped lines look like "(08:15:30) text": hours, minutes and seconds start at
			// positions 1, 4 and 7 and the message at 11, so such lines need at least 11
			// characters.
			if(line.startsWith("(")) {
				msg = line.substring(11);
				String lwrcasemsg = msg.toLowerCase();
				
				// Matching ignores case, but the message keeps its own case; the site number is
				// read from the message's index 15 onward.
				if(lwrcasemsg.startsWith("call of site")) {
					result = new WelcomeLogEntry(EntryType.CallStart);
					result.siteNo = msg.substring(15);
				}
				else if(lwrcasemsg.startsWith("disconnection ")) { //The space here is intentional
					result = new WelcomeLogEntry(EntryType.Disconnection);
				}
				else {
					result = new WelcomeLogEntry(EntryType.UnknownTimestamped);
				}
								
				result.hms[0] = Integer.parseInt(line.substring(1, 3));
				result.hms[1] = Integer.parseInt(line.substring(4, 6));
				result.hms[2] = Integer.parseInt(line.substring(7, 9));								
			}
			else {
				msg = line;
				String lwrcasemsg = msg.toLowerCase();
				
				// Checked first, and with contains rather than startsWith, so it wins over the
				// later tests. The site number runs from index 14 to the first colon and stays
				// null if there is no colon.
				if(lwrcasemsg.contains("successful acquisition")) {
					result = new WelcomeLogEntry(EntryType.AcquisitionSuccess);
					int endOfSiteNo = msg.indexOf(':');
					if(endOfSiteNo > -1) {
						result.siteNo = msg.substring(14, endOfSiteNo);
					}				
				}
				else if(lwrcasemsg.startsWith("connection established")) {
					result = new WelcomeLogEntry(EntryType.Connection_Established);
				}
				else if(lwrcasemsg.startsWith("acquisition of")) {
					result = new WelcomeLogEntry(EntryType.AcquisitionStart);
				}
				else if(lwrcasemsg.startsWith("no carrier")) {
					result = new WelcomeLogEntry(EntryType.No_Carrier);
				}
				else if(lwrcasemsg.startsWith("connection failed")) {
					result = new WelcomeLogEntry(EntryType.Connection_Failed);
				}
				else if(lwrcasemsg.startsWith("command ") && lwrcasemsg.contains("not understood")) {
					result = new WelcomeLogEntry(EntryType.Command_Not_Understood);
				}
				else if(lwrcasemsg.startsWith("connection canceled")) { //Matches the "canceled" spelling used in the log
					result = new WelcomeLogEntry(EntryType.Connection_Canceled);
				}
				else {
					// Unmatched lines still join the current call and are reported under their
					// kind's name.
					result = new WelcomeLogEntry(EntryType.UnknownNoTimestamped);
				}				
			}		
			result.message = msg;
			return result;
		}
	}	
}
