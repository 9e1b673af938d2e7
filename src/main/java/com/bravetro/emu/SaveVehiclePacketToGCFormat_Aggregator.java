package com.bravetro.emu;

import geocounts.formats.io.RawTrafficDataFileTXTDecoder;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.MonitoringEventRec;
import geocounts.traffic.formats.ObservationRec;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.WKTimelessFileID;
import geocounts.traffic.formats.operators.Rebuild15mTalliesFromVehicles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SaveVehiclePacketToGCFormat_Aggregator {
	private final File gcBoundDir;
	private final String RTstationID; // e.g., TM99999
	private final String TSstationID;
	private final File dsDir;
	
	/**
	 * RTstationID must not be null because toString is called on it; only gcBoundDir is checked
	 * explicitly.
	 */
	protected SaveVehiclePacketToGCFormat_Aggregator(Object RTstationID, String TSstationID, File gcBoundDir_notnull, File sendToDSFolder) throws Exception {
		if (gcBoundDir_notnull == null) throw new Exception("gcBoundDir is null");

		dsDir = sendToDSFolder;
		this.gcBoundDir = gcBoundDir_notnull;
		this.RTstationID = RTstationID.toString(); 
		this.TSstationID = TSstationID;
		
	}

	/** stores helper values for "current day" */
	class CurrentDayData {
		private final RawTrafficData Data;
		private GregorianCalendar gcPreviousDay;
		private File _gcBoundDir;
		private String _RTstationID;

		private File currentDayFile;
		private File previousDayFile;
		
		private ObservationRec[] firstAndLast=null;

		/** creates the data holder for one day
		 * 
		 * @param data data, with data cleared, that will be used to store observations
		 * @param gcBoundDir The /GCbound path where the daily files are kept
		 * @param RTstationID
		 */
		private CurrentDayData(RawTrafficData data, File gcBoundDir, String RTstationID) {
			this._gcBoundDir = gcBoundDir;
			this._RTstationID = RTstationID;
			this.Data = data;
			// A start time of 0 marks a day that has not been fixed yet, and add() tests for it.
			this.Data.header.S.SR.setStartTime(0); // 0 = unassigned
		}

		public long getStartOfDay() {
			return this.Data.header.S.SR.getStartTime();
		}
		
		/** adds the vehicle if it belongs to the current day
		 * 
		 * On the first vehicle the current day is set; if a file for that day exists it is loaded and sorted first.
		 * 
		 * @param obs
		 * @return true if the vehicle was added; false if the vehicle belongs to another day
		 * @throws Exception
		 */
		public boolean add(VehicleRec obs) throws Exception {
			// The calendar is trimmed to midnight of the vehicle's day. Days are compared by this
			// millisecond value.
			GregorianCalendar gcVehStartOfDay = RawFmtUtils.trimDay(obs.getTime());
			
			// The previous-day file is recomputed on every add, so it always follows the last
			// vehicle added.
			gcPreviousDay = (GregorianCalendar) gcVehStartOfDay.clone();
			gcPreviousDay.add(Calendar.DATE, -1);

			// file ID 0 by default
			RawTrafficDataFilename gcname = new RawTrafficDataFilename();
			gcname.setStationID(_RTstationID);
			gcname.fileID=0;
			gcname.setStartDate(gcPreviousDay);
			previousDayFile = new File(_gcBoundDir, gcname.toString());
			
			boolean result;			
			if (getStartOfDay() == 0) { // the day hasn't been initialized yet
				
				// check if there's a file for today .. if there is, then load it!
				gcname.setStartDate(gcVehStartOfDay);
				currentDayFile = new File(_gcBoundDir, gcname.toString());
				if (!currentDayFile.exists()) {
					// there is no current day file
					
					GregorianCalendar gcEnd = (GregorianCalendar) gcVehStartOfDay.clone();
					gcEnd.add(Calendar.DATE, 1) ;// get next day
					// The new range runs from midnight to the next midnight. A vehicle at 14:05
					// gives that day's 00:00 up to the following day's 00:00.
					Data.header.S.SR.set(gcVehStartOfDay.getTimeInMillis(), gcEnd.getTimeInMillis());
					firstAndLast = null;
					addIfNotDuplicate(obs);

				} else {
					// merge the two data

					RawTrafficDataFileTXTDecoder decoder = new RawTrafficDataFileTXTDecoder();
					decoder.options.setAddBody(true);
					// Events are cleared before loading so that the stored file supplies them.
					// After loading, the start time is forced back to midnight of the vehicle's
					// day.
					Data.clearAllEvents();
					decoder.load(currentDayFile, Data);
					Data.header.F.FV.producerVersion = "EMU Instation 42"; // overwrite the existing value
					Data.header.F.FV.sourceFilenames.clear();

					Data.header.S.SR.setStartTime(gcVehStartOfDay.getTimeInMillis());
					this.Data.sortObservations();
					firstAndLast = this.Data.getFirstAndLastObservation();
					addIfNotDuplicate(obs);
				}

				
				result = true;
				
			} else {
				
				
				if (gcVehStartOfDay.getTimeInMillis() == this.getStartOfDay()) { // this vehicle is part of the current day
					addIfNotDuplicate(obs);
					result = true;
					
				} else {
					// A vehicle from another day is not added; the caller writes this day out and
					// starts a new holder.
					result = false;
				}
				
			}
			return result;
		}
		
		private void addIfNotDuplicate(VehicleRec obs) {
			// duplicates are not checked; every observation is added
			Data.addObservation(obs);
		}

		public int numberOfVehicles() {
			return Data.numberOfObservations();
		}

		public File getPreviousDayFile() {
			return previousDayFile;
		}

		public GregorianCalendar getPreviousDay() {
			return gcPreviousDay;
		}
	}
	

	/**
	 * Each change of day writes a file. A day that shows up again later is reloaded from its file
	 * and written a second time.
	 */
	public void addNewData(RawTrafficData X, Iterable<VehicleRec> sortedNewVehicles, long sessionID) throws Exception {
		// the new vehicles are expected to be sorted by date
		
		CurrentDayData currentDay = new CurrentDayData(X.copyFromHeader(), gcBoundDir, RTstationID);
		long firstTimeInSession = 0;
		for (VehicleRec veh : sortedNewVehicles) {
			// This is the first vehicle of the whole session, so every day written in this call
			// gets the same session-start time.
			if (firstTimeInSession == 0) firstTimeInSession = veh.getTime(); // time of the first vehicle, used for the session-start event
			
			boolean isCurrentDay = currentDay.add( veh);
			if (!isCurrentDay) {
				if (currentDay.numberOfVehicles() > 0) {
					writeCurrentDayFilesToGC_ClearData(currentDay, firstTimeInSession, sessionID);
					currentDay = new CurrentDayData(X.copyFromHeader(), gcBoundDir, RTstationID);
				}
				currentDay.add (veh);
			}
		}
		if (currentDay.numberOfVehicles() > 0) {
			writeCurrentDayFilesToGC_ClearData(currentDay, firstTimeInSession, sessionID);
			currentDay = new CurrentDayData(X.copyFromHeader(), gcBoundDir, RTstationID);
		}
	}
		
	private File writeCurrentDayFilesToGC_ClearData(CurrentDayData currentDay, long firstTime, long sessionID) throws Exception {
		// currentDayFile is set by the first add, so it is non-null whenever the day holds
		// vehicles.
		if (currentDay.currentDayFile != null) {
			// record the start of the session
			MonitoringEventRec rec = MonitoringEventRec.createNoTZ(firstTime);
			rec.setAsStation();
			rec.text = "Session started " + sessionID;
			currentDay.Data.addMonitoringEvent(rec);

			if (this.TSstationID != null) {
				currentDay.Data.header.S.SL.addOtherSystemStationLabel("trafficserver", this.TSstationID);
			}
			
			// The daily file is written with its vehicles before the tallies are rebuilt. The
			// clears after the rebuild leave only header and tallies for the recent-day file.
			RawTrafficDataFileTXTEncoder.writeData(currentDay.currentDayFile, currentDay.Data);
		}
		
		Rebuild15mTalliesFromVehicles op = new Rebuild15mTalliesFromVehicles();
		op.operate(currentDay.Data);
		currentDay.Data.clearObservations();
		currentDay.Data.header.VV.clear();
		currentDay.Data.header.VA.clear();
		currentDay.Data.clearMonitoringEvents();
		

		if (gcBoundDir != null) {
			if (gcBoundDir.exists()) {
				// The name has no date, so when a session spans several days the last day written
				// is what remains.
				File hourlyAccumulatedFile = new File(gcBoundDir, RawTrafficDataFilename.createTimeless(RTstationID, WKTimelessFileID.recentday).toString());
				RawTrafficDataFileTXTEncoder.writeData(hourlyAccumulatedFile, currentDay.Data);
				return hourlyAccumulatedFile;
			}
		}
		return null;
	}

	private void copyToTrafficServer(CurrentDayData currentDay) throws Exception {
		// copy the previous day file to the DS folder, IF the DS folder is defined and exists

		File previousDayFile = currentDay.getPreviousDayFile();
		
		if (previousDayFile.exists() && (dsDir != null) && dsDir.exists()) {
			RawTrafficDataFilename tsFilename = new RawTrafficDataFilename();
			tsFilename.setStationID(TSstationID);
			tsFilename.fileID=0;
			tsFilename.setStartDate(currentDay.getPreviousDay());
			File destFile = new File(dsDir, tsFilename.toString());
			// fileID is raised until the name is free, so existing files in the DS folder are
			// never overwritten.
			while (destFile.exists()) {
				tsFilename.fileID++;
				destFile = new File(dsDir, tsFilename.toString());
			}
			copyFile(previousDayFile, destFile);
		}
	}
	
	/** Returns the length of the copied file.  Returns 0 if no file to copy */
	private long copyFile(File input, File output) throws Exception {
		if (!input.exists()) return 0;
		output.createNewFile();
		FileOutputStream toIs = new FileOutputStream(output);

		try {
			return copyFile(input, toIs);
		} finally {
			toIs.close();
		}
	}

	
	/** Returns the length of the copied file */
	private long copyFile(File from, OutputStream out) throws Exception {
		FileInputStream fis = new FileInputStream(from);
		try {
			byte[] buf = new byte[1048576];
			int i = 0;
			while ((i = fis.read(buf)) != -1) {
				out.write(buf, 0, i);
				out.flush();
			}
		} finally {
			fis.close();
		} 
		// This is the source file's length, not a count of the bytes written.
		return from.length();
	}
}
