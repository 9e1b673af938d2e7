/*
 * Connects a traffic device's telnet stream to a real-time logger interface. start first builds a
 * SnapsDataFiles sink from the connection's destination folder, device ID and time zone, then a
 * TelnetConnection that pushes parsed records into that sink. The sink always echoes each single
 * record as a table to the response handler, and writes either each record or only aggregated
 * lists to a per-day text file in a station folder, with an optional error log beside that folder.
 * Two format classes turn records into text lines. stop and running act only once start has
 * created the connection.
 */
package com.pelvitia.snaps;

import com.deus.wim.pelvitia.PelvitiaLaneRec;
import com.deus.wim.pelvitia.PelvitiaRec;
import com.deus.wim.pelvitia.PelvitiaRecList;
import com.wellalin.pollingsystem.RealTimeTrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.wimshot.ConnectionDetails;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

public class SnapsLogger implements RealTimeTrafficLogger {
	@Override
	public TrafficLoggerInfo getInfo() {
		TrafficLoggerInfo result = new TrafficLoggerInfo("SNAP", "Pelvitia Networks", "0.94");
		result.setSupportedOperations(false, false);
		result.supports_Realtime = true;
		return result;
	}

	@Override
	public LastActivityInfo getActivity() {
		// Reports the activity counters kept by the data-file sink that start creates.
		return callBack.getActivity();
	}

	private TelnetConnection tconn;
	@Override
	public void start(long connectionID, ConnectionDetails conn, RealTimeResponseHandler out) throws TrafficLoggerConnectionException {
		// The device-specific string holds '|'-separated settings; missing or bad fields keep
		// their defaults.
		final SnapsOtherConnectionDetails details = new SnapsOtherConnectionDetails(conn.deviceSpecific);
		try {
			// With aggregation off (minutes zero or less) each record goes to the data file;
			// otherwise only aggregated lists do. A failure to open the error log is reported as
			// OTHER_PROBLEM.
			callBack = new SnapsDataFiles(conn.getDestinationFolder(), connectionID, conn.deviceID, conn.timeZone, !details.shouldAggregate(), details.shouldLogErrors, out);
		}
		catch(final Exception ex) {
			throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.OTHER_PROBLEM, conn, ex);
		}
		// The sink must exist before connecting, because the reader thread started by connect
		// calls it straight away.
		tconn = new TelnetConnection(connectionID, callBack, details);
		try {
			tconn.connect(conn);
		}
		catch(final Exception ex) {
			// Any connect failure, including failure to load the client class, is reported as
			// HOST_NOT_ALIVE.
			throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.HOST_NOT_ALIVE, conn, ex);
		}
	}

	@Override
	public void stop() throws Exception {
		// Calling stop before start does nothing.
		if (tconn == null)
			return;
		tconn.disconnect();
	}

	private SnapsDataFiles callBack;

	@Override
	public boolean running(boolean queryRemote) {
		// When queryRemote is true the connection probes the device instead of checking its local
		// state.
		if (tconn == null)
			return false;
		return tconn.connected(queryRemote);
	}
	
	/**
	 * Receives observer events and owns the day's data writer, the error writer and the activity
	 * counters.
	 */
	class SnapsDataFiles implements SnapsObserver {
		private PrintWriter pwLog, pwErr;
		private final PelvitiaRecFormat logFormat, debugFormat;
		private final File outputDir;
		/**
		 * Year, zero-based month and day of the open data file; all zero until the first file
		 * opens.
		 */
		private final int[] logFileYMD = new int[3];
		private File outputLogFile;
		private RealTimeResponseHandler out;
		private final LastActivityInfo lastActivity = new LastActivityInfo();
		private final SimpleDateFormat sdfError;
		private final long connectionID;
		/**
		 * True writes each record as it arrives; false writes only aggregated lists.
		 */
		private final boolean printEachRecordOrAggregated;
		private SnapsDataFiles(
				File logToDir,
				long connectionID,
				String stationID,
				String timeZone,
				boolean printEachRecordOrAggregated,
				boolean printErrFile,
				RealTimeResponseHandler out)
				throws Exception
		{
			// Data files go in a subfolder named after the station, and getStationID reads that
			// name back from the folder.
			this.outputDir = new File(logToDir, stationID);
			outputDir.mkdirs();
			this.connectionID = connectionID;
			lastActivity.connectedTime = System.currentTimeMillis();
			this.out = out;
			this.printEachRecordOrAggregated = printEachRecordOrAggregated;
			if (printErrFile) {
				// The error log sits next to the station folder as stationID.log and is opened for
				// appending.
				File outputErrFile = new File(outputDir.getParentFile(), stationID + ".log");	
				pwErr = new PrintWriter(new FileWriter(outputErrFile, true));
			}
			TimeZone tz = TimeZone.getTimeZone(timeZone);
			this.logFormat = new SingleLineLogFormat(tz);
			this.debugFormat = new TableDebugFormat(tz);
			sdfError = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			// printErr writes nothing when error logging is off.
			printErr("Connected");
		}
		private String getStationID() {
			return outputDir.getName();
		}
		private void resetPW(int year, int month, int day) throws Exception {
			// Records from the same day reuse the open writer.
			if (year == logFileYMD[0] && month == logFileYMD[1] && day == logFileYMD[2]) // equal date, nothing to do
				return;
			if (pwLog != null)
				pwLog.close();
			pwLog = null;
			// The name uses a one-based, zero-padded month and day: year Y, month 8, day 5 gives
			// Y_09_05.txt.
			StringBuilder fileName = new StringBuilder();
			fileName.append(year);
			fileName.append('_');
			if (month < 9)
				fileName.append('0');
			fileName.append(month+1);
			fileName.append('_');
			if (day < 10)
				fileName.append('0');
			fileName.append(day);
			fileName.append(".txt");
			outputLogFile = new File(outputDir, fileName.toString());
			// Append mode lets a restart on the same day continue the existing file.
			pwLog = new PrintWriter(new FileWriter(outputLogFile, true));
			// The date is stored only after the open succeeds, so a failed open is tried again on
			// the next write.
			logFileYMD[0] = year;
			logFileYMD[1] = month;
			logFileYMD[2] = day;
			printErr("Opened data file " + outputLogFile.getName());
		}
		public LastActivityInfo getActivity() {
			// The size is read from disk on each call, and is 0 before any data file exists.
			lastActivity.currentFileSize = outputLogFile != null ? outputLogFile.length() : 0;
			return lastActivity;
		}

		private void printErr(Object value) {
			if (pwErr == null)
				return;
			final String time = sdfError.format(System.currentTimeMillis());
			// A Throwable is logged with its class, message and stack trace; any other value is
			// logged through its string form.
			if (value instanceof Throwable) {
				Throwable ex = (Throwable)value;
				pwErr.println(time + " " + connectionID + "  " + ex.getClass().getName() + ": " + ex.getMessage());
				ex.printStackTrace(pwErr);
			}
			else	
				pwErr.println(time + " " + connectionID + " " + value);
			// Flushing after each entry keeps the log current on disk.
			pwErr.flush();
		}
		private void printToDataFile(int year, int month, int day, String[] lines) {
			// This is stamped even when the data file then fails to open.
			lastActivity.lastDataLineWrittenTime = System.currentTimeMillis();
			try {
				// An open failure is logged. These lines then do not reach the new day's file.
				resetPW(year, month, day);
			}
			catch(Exception ex) {
				printErr(ex);
			}
			// With no open writer the lines are dropped.
			if (pwLog == null)
				return;
			for(String l : lines)
				pwLog.println(l);
			pwLog.flush();
		}
		@Override
		public void receive(PelvitiaRec record) throws Exception {
			lastActivity.lastMessageTime = System.currentTimeMillis();
			lastActivity.totalMessages++;
			// Table lines reach the response handler for every record, whatever the aggregation
			// setting.
			String[] lines = debugFormat.toStrings(getStationID(), record);
			for(String line : lines)
				out.println(line.toString());
			if (printEachRecordOrAggregated)
				printToDataFile(record.ymd_hms.year, record.ymd_hms.month, record.ymd_hms.day, lines);
		}
		@Override
		public void receive(PelvitiaRecList record) throws Exception {
			if (record.size() == 0)
				return;
			// In per-record mode lists are skipped, so data is not written twice.
			if (printEachRecordOrAggregated)
				return;
			// The whole list goes to the file for its first record's date.
			final int y = record.get(0).ymd_hms.year;
			final int m = record.get(0).ymd_hms.month;
			final int d = record.get(0).ymd_hms.day;
			String[] lines = logFormat.toStrings(getStationID(), record);
			printToDataFile(y, m, d, lines);
		}
		@Override
		public void receiveError(String line, Exception ex) {
			// The counter, the raw line and the exception become three separate entries.
			lastActivity.errors++;
			printErr(lastActivity.errors);
			printErr(line);
			printErr(ex);
		}

		@Override
		public void disconnected() {
			// This is written before the writers close; the finally block closes the error log
			// even if closing the data file throws.
			printErr("Disconnected");
			try {
				if (pwLog != null)
					pwLog.close();
			} finally {
				if (pwErr != null)
					pwErr.close();
			}
		}
	}

	/**
	 * Subclasses set sdfData. df1 keeps one decimal, so 57.36 becomes "57.4".
	 */
	public abstract class PelvitiaRecFormat {
		protected SimpleDateFormat sdfData;
		protected final DecimalFormat df1 = new DecimalFormat("0.0");
		public abstract String[] toStrings(String stationID, PelvitiaRec record);
		public abstract String[] toStrings(String stationID, PelvitiaRecList record);
	}
	/**
	 * Produces comma-separated lines with minute precision.
	 */
	class SingleLineLogFormat extends PelvitiaRecFormat {
		public SingleLineLogFormat(TimeZone timeZone) {
			sdfData = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			// A null zone keeps the formatter's default zone.
			if (timeZone != null)
				sdfData.setTimeZone(timeZone);
		}
		@Override
		public String[] toStrings(String stationID, PelvitiaRec record) {
			final String dateTime = sdfData.format(new Date(record.getTime()));
			StringBuilder line = new StringBuilder(dateTime);
			
			// A single record puts all of its lanes on one line, each with a record count of 1.
			for(String laneID : record.lanesByID.keySet()) {
				appendLane(record.lanesByID.get(laneID), 1, line);
			}
			
			return new String[]{ line.toString() };
		}
		/**
		 * Each field gets a leading comma: count, lane ID, total vehicles, the first five length
		 * bins, error bin, average speed, occupancy. Length_Bins must hold at least five entries.
		 */
		protected void appendLane(PelvitiaLaneRec lane, int numberOfRecs, StringBuilder line) {
			line.append(',');
			line.append(numberOfRecs);
			line.append(',');
			line.append(lane.LaneID);
			line.append(',');
			line.append(lane.Total_Vehs);

			for (int i = 0; i < 5; i++) {
						line.append(',');
						line.append(lane.Length_Bins[i]);
			}
			
			line.append(',');
			line.append(lane.getErrorBin());
			line.append(',');
			line.append(df1.format(lane.Speed_Avg));
			line.append(',');
			line.append(df1.format(lane.OccupancyPct));
		}
		@Override
		public String[] toStrings(String stationID, PelvitiaRecList record) {
			if (record.size() == 0)
				return new String[0];
			final String dateTime = sdfData.format(record.getTime());
			
			// One line per lane, built from the list's summary for that lane, with the list size
			// as the count.
			final Set<String> laneIDs = record.getLaneIDs();
			String[] result = new String[laneIDs.size()];
			int i = 0;
			for(final String laneID : laneIDs) {
				final PelvitiaLaneRec lane = record.getSummary(laneID);
				StringBuilder line = new StringBuilder(dateTime);
				appendLane(lane, record.size(), line);	
				result[i++] = line.toString();
			}
			return result;
		}
	}
	
	/**
	 * Produces a readable block: a station-and-time header, one row per lane, then a separator.
	 */
	class TableDebugFormat extends PelvitiaRecFormat {
		public TableDebugFormat(TimeZone tz) {
			sdfData = TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm:ss");
			if (tz != null)
				sdfData.setTimeZone(tz);
		}

		@Override
		public String[] toStrings(String stationID, com.deus.wim.pelvitia.PelvitiaRec record) {
			final Set<String> laneIDs = record.lanesByID.keySet();
			// The array has room for header, lanes and separator; the separator is put straight
			// into the last slot.
			String[] result = new String[1 + laneIDs.size() + 1];
			int i = 0;
			
			result[i++] = stationID + " " + sdfData.format(record.getTime());
			for(final String laneID : laneIDs) {
				result[i++] = toLane(record.lanesByID.get(laneID));
			}
			result[result.length -1] = "-------------------";
			
			return result;
		}

		private String toLane(PelvitiaLaneRec lane) {
			// The lane ID is padded to 12 characters but never cut. Totals are right-aligned in 4
			// characters, so 37 gets two spaces. Speeds and occupancy are printed unformatted,
			// followed by the bin count and each bin.
			StringBuilder result = new StringBuilder(lane.LaneID);
			
			for (int i = lane.LaneID.length(); i < 12; i++) result.append(' ');
			result.append('|');
			String vehs = Integer.toString(lane.Total_Vehs);

			for (int i = vehs.length(); i < 4; i++) result.append(' ');
			result.append(lane.Total_Vehs);
			result.append(' ');
			result.append(lane.Speed_Avg);
			result.append(' ');
			result.append(lane.Speed_Median);
			result.append(' ');
			result.append(lane.OccupancyPct);
			result.append(' ');
			result.append(lane.Length_Bins.length);

			for (int i = 0; i < lane.Length_Bins.length; i++) {
						result.append(' ');
						result.append(lane.Length_Bins[i]);
			}
			
			return result.toString();
		}

		@Override
		public String[] toStrings(String stationID, PelvitiaRecList record) {
			// Lists give no table lines, so the handler only sees single records.
			return new String[0];
		}
	}
}
