/*
 * Turns a window of daily polling log text files into a linked set of static HTML pages: a
 * frameset, a sidebar, a multi-day status grid, one event page per day, one event page per station
 * and day, station detail pages, a device table and a stylesheet. createHTMLReports drives
 * everything. For each day it resets one shared DailyLogFileHTMLWriter, feeds it that day's events
 * as a reader listener, copies each station's status into a DailySummaryTable and writes that
 * day's pages. The summary-level pages are written last. They test which per-day files exist on
 * disk, so they depend on the loop having run first. ReportFileStructure maps day offsets and
 * station IDs to file names, and every page resolves links through it.
 */
package com.wellalin.pollingsystem;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.productsupport.SupportUrl;
import com.wellalin.traffic.common.SiteXMLParser;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.vaultagemedia.licensing.ProductLicense;

import java.io.File;
import java.io.PrintWriter;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Entry point of the report generator; the options field below is read both by the summary table
 * and by the writer, so changes to it must be made before createHTMLReports is called.
 */
public class LogFileReport {

	/**
	 * Shared by reference with DailySummaryTable and DailyLogFileHTMLWriter; numberOfDays sizes
	 * every per-day array, so it must not change during a run.
	 */
	public final LogFileReportOptions options = new LogFileReportOptions();

	/**
	 * Returns the frameset page, index.html, which ties the sidebar and summary grid together; any
	 * I/O or parse failure propagates as an exception.
	 */
	public File /*globalIndexFile*/ createHTMLReports(
			Principal user,
			ProductLicense license,
			Date dateOfCurrentReport,
			TrafficLoggerPollingSystemConfig systemConfig,
			File folderForReports,
			boolean deleteOldReports)
					throws Exception {
		ReportFileStructure fileStructure =
				new ReportFileStructure(dateOfCurrentReport, systemConfig.logFolder, folderForReports);

		// Only files ending in .html are removed; the stylesheet and any non-HTML files in the
		// report folder are kept.
		if (deleteOldReports) {
			fileStructure.deleteOldHTMLReports();
		}

		StationList stations = new StationList();
		{
			SiteXMLParser parser = new SiteXMLParser();
			// A missing station XML leaves the list empty, which only suppresses the station
			// detail pages further down.
			if (systemConfig.files.stationXML.exists()) {
				parser.parse(systemConfig.files.stationXML.getAbsolutePath(), stations);
			}

		}

		DailySummaryTable dailySummaryTable = new DailySummaryTable(dateOfCurrentReport, options);
		DailyLogFileHTMLWriter writer = new DailyLogFileHTMLWriter(options);
		// Day i is addressed as offset -i, so i = 0 is the report date itself and i = 2 is two
		// calendar days earlier.
		for (int i = 0; i < options.numberOfDays; i++) {
			File dailyLogFile =
					fileStructure.getDailyLogFile(-i);

			// The single writer accumulates events per station, so it must be cleared before each
			// day or events from different days would merge.
			writer.reset();
			// Days without a log file produce no pages and leave that day's slot in the summary
			// empty.
			if (dailyLogFile.exists()) {
				PollingLogFileReader reader = new PollingSystemTextLogFileReader();
				reader.init(dailyLogFile);
				reader.readAll(writer);

				// All records in the day have been read, now process the
				// results into the summary table, and individual log files
				writer.addToSummary(-i, dailySummaryTable);
				writer.printDailyEvents(-i, systemConfig.reportFileLinkOffset, fileStructure);

				// One page per station that logged at least one event on this day.
				Iterator<String> stationIds = writer.getStationIds();
				while (stationIds.hasNext()) {
					String stationId = stationIds.next();
					writer.printStationEventLogFile(
							fileStructure,
							stationId,
							-i,
							systemConfig.reportFileLinkOffset);

				}

			}
		}

		// Build information sheets for all stations that ever reported
		Iterator<String> stationIds = dailySummaryTable.getAllStationIds().iterator();
		// Covers every station seen on any day in the window, not just the ones held by the writer
		// after the loop.
		while (stationIds.hasNext()) {
			String stationId = stationIds.next();
			TrafficMonitoringStation station = stations.getSiteFromClientId(stationId);
			// Station IDs absent from the parsed station XML get no details page, and printEntries
			// then shows them as plain text instead of a link.
			if (station != null) {
				File stationDetailsFile = fileStructure.getStationDetailsFile(stationId);
				writer.printStationDetails(stationDetailsFile, station, fileStructure.stylesheet);
			}
		}

		// Written after the loop, so the sidebar reflects the full window length given by
		// numberOfDays.
		writer.printStationIndex(user, license, options.numberOfDays, fileStructure);
		final int SIDEBAR_WIDTH = 220;
		writer.printFrameIndex(fileStructure, SIDEBAR_WIDTH);

		// Must follow printStationDetails, because the device table links a station only when its
		// details file already exists.
		writer.printEntries(systemConfig, fileStructure);
		writer.printStylesheet(fileStructure.stylesheet);
		// Must come last among the page writers, since its header and cells link only to daily and
		// per-station files that exist on disk.
		writer.printIndexTableFile(dailySummaryTable, fileStructure);
		return fileStructure.globalIndexFile;
	}

	/**
	 * Single source of all file names for one report run, anchored at the report date; pages link
	 * to one another by bare file name, so all of them live in the same report folder.
	 */
	static class ReportFileStructure {
		private File logFolder;
		private File folderForReports;
		public File stylesheet;
		public File stationEventIndexSummary;
		public File stationIndexFile;
		public File entriesFile;
		public File globalIndexFile;

		private Date dateOfCurrentReport;

		/**
		 * Target frame for sidebar links; printFrameIndex gives the center frame this same name,
		 * so the two must stay in step.
		 */
		public final String centerFrameName = "ttcenter";

		/**
		 * Shared by every event row for the time-of-day column.
		 */
		public SimpleDateFormat timeFormat;
		public ReportFileStructure(Date dateOfCurrentReport, File logFolder, File reportFolder) {
			this.dateOfCurrentReport = dateOfCurrentReport;

			this.folderForReports = reportFolder;
			this.logFolder = logFolder;

			// mkdir creates only one level, so the report folder is created only when its parent
			// already exists; otherwise later writes to it will fail.
			if (!(folderForReports.exists()) && folderForReports.getParentFile().exists()) {
				folderForReports.mkdir();
			}

			this.stylesheet = new File(folderForReports, "stylesheet.css");
			this.stationEventIndexSummary = new File(folderForReports, "index_table.html");
			this.stationIndexFile = new File(folderForReports, "stations.html");
			this.entriesFile = new File(folderForReports, "entries.html");
			this.globalIndexFile = new File(folderForReports, "index.html");

			timeFormat = new SimpleDateFormat("HH:mm:ss");
		}

		/**
		 * A positive offset moves forward and a negative one backward, with calendar arithmetic
		 * handling month and year boundaries; for example, -1 from the first of a month gives the
		 * last day of the previous month.
		 */
		public Date getDay(int numberOfDaysBeforeCurrent) {
			java.util.GregorianCalendar gc = new java.util.GregorianCalendar();
			gc.setTime(dateOfCurrentReport);
			if (numberOfDaysBeforeCurrent != 0) {
				gc.add(java.util.GregorianCalendar.DATE, numberOfDaysBeforeCurrent);
			}
			return gc.getTime();
		}

		private String getDayAsText(int numberOfDaysBeforeCurrent) {
			// An eight-digit year-month-day stamp; it forms part of the log, daily index and
			// station event file names, so their date parts line up for the same offset.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			return sdf.format(getDay(numberOfDaysBeforeCurrent));
		}

		public String formatDate(Date date) {
			SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd, yyyy");
			return sdf.format(date);
		}

		/**
		 * Offset variant used for headings, for example formatDate(-1) renders the day before the
		 * report date.
		 */
		public String formatDate(int numberOfDaysSinceCurrent) {
			return formatDate(getDay(numberOfDaysSinceCurrent));
		}

		/**
		 * Named stationId_stamp.html; printIndexTableFile rebuilds the same name to decide whether
		 * a cell gets a link.
		 */
		public File getStationDailyEventFile(String stationId, int numberOfDaysSinceCurrent) {
			String dayAsText = getDayAsText(numberOfDaysSinceCurrent);
			return new File(folderForReports, stationId + "_" + dayAsText + ".html");
		}

		/**
		 * One details file per station, shared by all days.
		 */
		public File getStationDetailsFile(String stationId) {
			return new File(folderForReports, stationId + ".html");
		}

		/**
		 * Written by printDailyEvents only for days with events, so its existence marks a day with
		 * data.
		 */
		public File getDailyIndexFile(int numberOfDaysSinceCurrent) {
			String dayAsText = getDayAsText(numberOfDaysSinceCurrent);
			return new File(folderForReports, "index_" + dayAsText + ".html");

		}

		public void deleteOldHTMLReports() {
			File[] files = folderForReports.listFiles();
			for (int i = 0; i < files.length; i++) {

				if (files[i].getAbsolutePath().endsWith(".html")) {
					files[i].delete();
				}

			}
		}

		/**
		 * Log files live in the log folder rather than the report folder and are named by the day
		 * stamp plus .txt.
		 */
		public File getDailyLogFile(int numberOfDaysBeforeCurrent) {
			String dayAsText = getDayAsText(numberOfDaysBeforeCurrent);
			return new File(this.logFolder, dayAsText + ".txt");

		}

	}

	/**
	 * Holds a station ID plus one flag per day in the window; the array length is fixed at
	 * construction.
	 */
	static class StationLogFileSummaryRecord {
		public String stationId;
		public boolean[] hasData;

		public StationLogFileSummaryRecord(int maxDays) {
			hasData = new boolean[maxDays];
		}
	}

	/**
	 * Collects one day's events grouped by device ID as the reader reports them, then renders them
	 * into the per-day pages; the same instance is reused across days through reset.
	 */
	static class DailyLogFileHTMLWriter implements LogFileReaderListener {
		/**
		 * Maps each device ID to all of its events for the current day, in read order until a
		 * print call sorts them.
		 */
		private HashMap<String, PollingLogFileCallEvents> stationIDs =
				new HashMap<String, PollingLogFileCallEvents>();

		/**
		 * Timestamp of the most recent event with call ID 0, stamped onto every following event so
		 * events can be grouped by call.
		 */
		private long sessionId = 0;
		public long firstDate; // time of the first call start encountered

		private LogFileReportOptions o = null;

		public DailyLogFileHTMLWriter(LogFileReportOptions o) {
			this.o = o;
		}

		public int getBatchID() {
			return 0;
		}

		public Iterator<String> getStationIds() {
			return this.stationIDs.keySet().iterator();
		}

		/**
		 * days is the negative offset; DailySummaryTableRec turns it into an array index through
		 * Math.abs, so offset -3 fills slot 3.
		 */
		public void addToSummary(int days, DailySummaryTable dailySummaryTable) {
			Iterator<String> it = this.getStationIds();
			while (it.hasNext()) {
				String stationId = it.next();
				PollingLogFileCallEvents e = stationIDs.get(stationId);

				DailySummaryTableRec rec = dailySummaryTable.addRec(stationId);

				rec.addToStatus(days, e.getStatus(), e.getFilesRetrieved());
			}
		}

		/**
		 * Array order follows the map's key iteration order, which is unspecified; callers that
		 * need a stable order must sort it.
		 */
		public String[] getStationIdsAsArray() {

			String[] result = new String[stationIDs.size()];
			Iterator<String> it = this.getStationIds();
			int i = 0;
			while (it.hasNext()) {
				result[i++] = it.next();
			}
			return result;

		}

		/**
		 * Clears the per-day state; options are kept.
		 */
		public void reset() {
			firstDate = 0;
			this.sessionId = 0;
			stationIDs.clear();
		}

		@Override
		public void close() throws Exception {
		}

		@Override
		public void eventRead(PollingLogFileEvent event) throws Exception {
			// A call ID of 0 opens a new session keyed by its own timestamp; events before the
			// first such event keep session ID 0.
			if (event.callId == 0) {
				if (firstDate == 0) {
					firstDate = event.getTime();
				}
				this.sessionId = event.getTime();
			}
			event.sessionId = this.sessionId;
			// Creates the per-device list on its first event, so every list in the map holds at
			// least one event.
			PollingLogFileCallEvents callEvents = this.stationIDs.get(event.getDeviceID());
			if (callEvents == null) {
				callEvents = new PollingLogFileCallEvents();
				this.stationIDs.put(event.getDeviceID(), callEvents);
			}
			callEvents.add(event);
		}

		public void printStylesheet(File stylesheet) throws Exception {
			// The class names defined here must match those set in Java code: tdtitle and Title1
			// for headings, completed, warning and error for summary cells, and event rows that
			// take their action ID as their class name.
			PrintWriter pw = new PrintWriter(stylesheet);

			try {
				pw.println("body {");
				pw.println("  background: #FFFFFF;");
				pw.println("  font-family: Verdana, Geneva, Arial, Helvetica, sans-serif;");
				pw.println("  font-size: 12px;");
				pw.println("}");
				pw.println(".tdtitle {");
				pw.println("  font-weight: bold;");
				pw.println("  background: #E0E0E0;");
				pw.println("}");
				pw.println(".Title1 {");
				pw.println("  white-space: nowrap;");
				pw.println("  font-size: 16px;");
				pw.println("  font-weight: bold;");
				pw.println("}");
				pw.println(".error {");
				pw.println("  color: red;");
				pw.println("  font-weight: bold;");
				pw.println("  background: #FFE0E0;");
				pw.println("  white-space: nowrap;");
				pw.println("  text-align: right;");
				pw.println("}");
				pw.println(".completed {");
				pw.println("  color: green;");
				pw.println("  background: #E0FFE0;");
				pw.println("  white-space: nowrap;");
				pw.println("}");
				pw.println(".warning {");
				pw.println("  font-weight: bold;");
				pw.println("  background: #F0F0A0;");
				pw.println("  white-space: nowrap;");
				pw.println("  text-align: right;");
				pw.println("}");
				pw.println("table {");
				pw.println("  font-family: Verdana, Geneva, Arial, Helvetica, sans-serif;");
				pw.println("  font-size: 12px;");
				pw.println("  border-collapse: collapse;");
				pw.println("}");
				pw.println("table td {");
				pw.println("  border-bottom: 1px silver solid;");
				pw.println("  border-left: 1px silver solid;");
				pw.println("}");
				pw.println(".eventframe {");
				pw.println("  height: 100%;");
				pw.println("  width: 100%;");
				pw.println("}");
				pw.flush();
			}
			finally {
				pw.close();
			}
		}

		/**
		 * Writes the frameset page with the station index on the left and the summary in the center.
		 * @param cols width of the left frame
		 */
		private void printFrameIndex(ReportFileStructure fileStructure, int cols) throws Exception {
			// The left frame shows the sidebar and the center frame the summary grid; sidebar
			// links open in the center frame through its name.
			String left = fileStructure.stationIndexFile.getName();
			String center = fileStructure.stationEventIndexSummary.getName();
			PrintWriter pw = new PrintWriter(fileStructure.globalIndexFile);
			try {
				pw.println("<frameset border=\"0\" framespacing=\"5\" cols=\"" + cols + ",*\" frameborder=\"YES\">");
				pw.println("  <frame marginwidth=\"0\" name=\"toc\" scrolling=\"YES\" src=\"" + left + "\" frameborder=\"NO\" marginheight=\"0\" />");
				pw.println("  <frame marginwidth=\"0\" name=\"" + fileStructure.centerFrameName + "\" scrolling=\"YES\" src=\"" + center + "\"   frameborder=\"NO\" marginheight=\"0\" />");
				pw.println("</frameset>");

				pw.flush();
			}
			finally {
				pw.close();
			}
		}

		/**
		 * One body row per configured polling entry, in configuration order, with eight columns
		 * matching the header labels.
		 */
		public void printEntries(TrafficLoggerPollingSystemConfig systemConfig, ReportFileStructure fileStructure) throws Exception {
			TrafficLoggerPollingEntryList devices = systemConfig.getDeviceConfiguration();
			HTMLTable table = new HTMLTable(1, devices.size(), 8);
			table.getHeaderRow(0).setStyleClass("tdtitle");
			table.getHeaderRow(0).setCellValues(
					new Object[] { "Station ID", "Device ID", "Device format", "Time zone", "IP Address", "IP Port", "Folder", "Phone" });

			for (int i = 0; i < devices.size(); i++) {
				HTMLTableRow row = table.getBodyRow(i);
				row.setStyleClass("tdtitle");
				row.getRowStyle().textStyle.noWrap();
				TrafficLoggerPollingEntry entry = devices.get(i);
				File stationDetailsFile = fileStructure.getStationDetailsFile(entry.getConnectionDetails().clientStationId);
				HTMLObjectList field1 = new HTMLObjectList();
				// Links to the details page only when printStationDetails wrote one for this
				// station during this run or one survives from an earlier run.
				if (stationDetailsFile.exists()) {
					HTMLAnchor a = new HTMLAnchor(stationDetailsFile.getName(), entry.getConnectionDetails().clientStationId);
					field1.addHTML(a);
				}
				else {
					field1.addText(entry.getConnectionDetails().clientStationId);
				}
				// The marker is appended after the ID or link within the same cell.
				if (!entry.active) {
					field1.addText(" INACTIVE");
				}

				row.getCell(0).setValue(field1);
				row.getCell(1).setValue(entry.getConnectionDetails().deviceID);
				row.getCell(2).setValue(entry.deviceFormat);

				row.getCell(3).setValue(entry.getConnectionDetails().timeZone);

				row.getCell(4).setValue(entry.getConnectionDetails().IPAddress);
				row.getCell(5).setValue(entry.getConnectionDetails().port);
				row.getCell(6).setValue(entry.getConnectionDetails().getRemoteFolder());
				row.getCell(7).setValue(entry.getConnectionDetails().phoneNumber);

			}
			PrintWriter pw = new PrintWriter(fileStructure.entriesFile);
			try {
				printHTMLHead("Polling Entries", false, pw, fileStructure.stylesheet);
				HTMLRenderer.render(pw, table);
				printHTMLFoot(pw);
			}
			finally {
				pw.close();
			}

		}

		private void printStationDetails(File output, TrafficMonitoringStation station, File stylesheet) throws Exception {
			// The file is created or truncated before anything is written; the three fields follow
			// one another inside a single div.
			PrintWriter pw = new PrintWriter(output);
			try {
				printHTMLHead("Station Details : " + station.getClientID(), true, pw, stylesheet);

				pw.print("<div style=\"align: left\">");
				pw.print("Road " + station.getRoad());
				pw.print("Region " + station.getPrimaryRegionName());
				pw.print("Description " + station.getDescription());

				pw.print("</div>");

				printHTMLFoot(pw);
			}
			finally {
				pw.close();
			}
		}

		/**
		 * Writes the events of one station for one day to its own html file.
		 * @param stationId The station to report on.
		 */
		private void printStationEventLogFile(ReportFileStructure fileStructure, String stationId, int numberOfDaysSinceCurrent,
				String reportFileLinkOffset) throws Exception {
			// Same file name that printIndexTableFile later checks for, so a link is offered only
			// for station-day pairs written here.
			File file = fileStructure.getStationDailyEventFile(stationId, numberOfDaysSinceCurrent);

			PrintWriter pw = new PrintWriter(file);
			try {
				this.printHTMLHead("Polling Events for <font color='blue'>" + stationId + "</font> on " + fileStructure.formatDate(numberOfDaysSinceCurrent),
						true, pw, fileStructure.stylesheet);
				// stationId comes from this writer's own keys, so the lookup finds a list for the
				// current day.
				PollingLogFileCallEvents callEvents = this.stationIDs.get(stationId);
				callEvents.sortByDate(false);
				HTMLTable table = new HTMLTable(1, 0, 4);
				this.printEventLog(table, stationId, callEvents, fileStructure, reportFileLinkOffset);
				HTMLRenderer.render(pw, table);
				this.printHTMLFoot(pw);
			}
			finally {
				pw.close();
			}
		}

		/**
		 * Null targetFrame or href leaves out that attribute; text and href are inserted
		 * unescaped.
		 */
		private String HRef(Object text, Object href, String targetFrame) {
			StringBuffer result = new StringBuffer("<a");
			if (targetFrame != null) {
				result.append(" target=\"");
				result.append(targetFrame);
				result.append("\"");
			}
			if (href != null) {
				result.append(" href=\"");
				result.append(href);
				result.append("\"");
			}
			result.append(">");
			result.append(text);
			result.append("</a>");

			return result.toString();
		}

		/**
		 * Writes the navigation sidebar of this report to an independent html file.
		 */
		private void printStationIndex(Principal user, ProductLicense license, int daysPriorToCurrentReport, ReportFileStructure fileStructure)
				throws Exception {
			// Two links into the center frame, a build label, a logo and a support link; user must
			// not be null, since its name feeds the support URL.
			PrintWriter pw = new PrintWriter(fileStructure.stationIndexFile);
			try {
				Object[] data = this.stationIDs.keySet().toArray();
				Arrays.sort(data);

				printHTMLHead("Northwind<br />Traffic Polling System", false, pw, fileStructure.stylesheet);

				{
					String summary = daysPriorToCurrentReport + " Day Summary";
					String indexFileName = fileStructure.stationEventIndexSummary.getName();
					// Link text tracks the configured window, for example 28 Day Summary by
					// default.
					pw.println(HRef(summary, indexFileName, fileStructure.centerFrameName));
					pw.println("<br />");
				}
				{
					String entriesFileName = fileStructure.entriesFile.getName();
					pw.println(HRef("Polling Entries", entriesFileName, fileStructure.centerFrameName));
					pw.println("<br />");
				}

				for (int i = 0; i < 5; i++) {
					pw.println("<br />");
				}

				pw.println("Build: " + VERSION.TPS_BUILD + "<br />");

				pw.println("<hr noshade />");

				pw.println("<img src=\"http://www.vendor.example/res/tm_logo_header.png\" />");

				pw.println("<small>");

				SupportUrl url = new SupportUrl();
				url.setAll(license, "2.3", user.getName());
				pw.println("<a href=\"" + url.getUrl() + "\" target=\"_none\">www.vendor.example</a><br />");
				pw.println("</small>");

				printHTMLFoot(pw);
			}
			finally {
				pw.close();
			}
		}

		public void printDailyEvents(int numberOfDaysSinceCurrent, String reportFileLinkOffset, ReportFileStructure fileStructure) throws Exception {
			// No page is written for a day without events, so the summary header then shows no
			// link for that day.
			Object[] data = this.stationIDs.keySet().toArray();
			if (data.length == 0) {
				return; // no data for this day
			}

			Arrays.sort(data);
			File eventsFile = fileStructure.getDailyIndexFile(numberOfDaysSinceCurrent);
			PrintWriter pw = new PrintWriter(eventsFile);
			try {
				this.printHTMLHead("Daily Event Log : " + fileStructure.formatDate(numberOfDaysSinceCurrent),
						true, pw, fileStructure.stylesheet);

				HTMLTable table = new HTMLTable(0, 0, 4);
				// Stations are listed in sorted ID order, each one opening with a title row
				// spanning all four columns, followed by its events.
				for (int i = 0; i < data.length; i++) {
					String stationId = data[i].toString();
					PollingLogFileCallEvents callEvents = this.stationIDs.get(stationId);
					HTMLTableRow row = table.addBodyRow();
					row.setStyleClass("Title1");
					row.setColSpan(0, 4, stationId);
					this.printEventLog(table, stationId, callEvents, fileStructure, reportFileLinkOffset);
				}
				HTMLRenderer.render(pw, table);
				this.printHTMLFoot(pw);

			}
			finally {
				pw.close();
			}

		}

		private void printEventLog(HTMLTable table, String stationId, PollingLogFileCallEvents callEvents, ReportFileStructure fileStructure,
				String reportFileLinkOffset) {
			// Sorts newest first; because it reorders the shared list, getStatus must already have
			// been read for this day.
			if (callEvents != null) {
				callEvents.sortByDate(false);
				Iterator<PollingLogFileEvent> it = callEvents.events.iterator();
				while (it.hasNext()) {
					PollingLogFileEvent event = it.next();
					HTMLTableRow row = table.addBodyRow();
					// The action ID doubles as the row's CSS class, so actions named completed,
					// warning or error pick up the matching stylesheet rules.
					row.setStyleClass(event.actionId);
					row.getCell(0).getCellStyle().textStyle.noWrap();
					row.getCell(0).setValue(fileStructure.formatDate(new java.util.Date(event.getTime())));
					row.getCell(1).setValue(fileStructure.timeFormat.format(new java.util.Date(event.getTime())));
					row.getCell(2).setValue(event.actionId);

					Object decodedActionId = decodeActionId(event, reportFileLinkOffset);
					row.getCell(3).setValue(decodedActionId);
				}
			}
		}

		/**
		 * For retrieved events otherInfo holds a path and a byte count split at the last colon;
		 * for example, /data/s1/a.dat:2048 gives the file /data/s1/a.dat and a size of 2048. Any
		 * other action, or any exception while splitting, falls back to the raw otherInfo text.
		 */
		private Object decodeActionId(PollingLogFileEvent event, String reportFileLinkOffset) {
			try {
				if (event.getAction() == PollingLogFileEvent.LogFileActivity.retrieved) {
					int pos = event.otherInfo.lastIndexOf(':');
					String fileName = event.otherInfo.substring(0, pos);
					int size = -1;
					try {
						// A missing or non-numeric count leaves size at -1.
						size = Integer.parseInt(event.otherInfo.substring(pos + 1));
					}
					catch (Exception e) {
					} // Ignore

					StringBuilder href = new StringBuilder();
					// With an offset, the link keeps only the parent folder name and the file
					// name; for example, offset ../raw/ and /data/s1/a.dat give ../raw/s1/a.dat.
					if (reportFileLinkOffset != null) {
						File f = new File(fileName);
						href.append(reportFileLinkOffset);
						href.append(f.getParentFile().getName());
						href.append('/');
						href.append(f.getName());
					}
					else {
						href.append(fileName);
					}

					HTMLObjectList result = new HTMLObjectList();
					if (o.showLinksToRawData) {
						HTMLAnchor a = new HTMLAnchor(href.toString(), fileName);
						result.addHTML(a);
					}
					else {
						result.addText(fileName);
					}
					// A size of zero is never shown; an unknown size of -1 is shown only when
					// showSizesForRawFilesWithUnknown is set.
					if ((size) > 0 || (size < 0 && o.showSizesForRawFilesWithUnknown)) {
						result.addText(" [" + size + " bytes]");
					}
					return result;
				}

			}
			catch (Exception e) {
			} // Ignore
			return event.otherInfo;
		}

		/**
		 * Builds the grid with stations as rows and days as columns, column 1 being the report
		 * date and column n being n-1 days earlier, each cell linking to that station's page for
		 * that day.
		 */
		public void printIndexTableFile(DailySummaryTable summaryData, ReportFileStructure structure) throws Exception {
			List<String> stationIds = summaryData.getAllStationIds();
			// getAllStationIds returns the table's own list, so this sort also reorders it for any
			// later caller.
			java.util.Collections.sort(stationIds);

			String[] dates = new String[o.numberOfDays];

			for (int i = 0; i < o.numberOfDays; i++) {
				dates[i] = structure.getDayAsText(-i);
			}

			HTMLTable table = new HTMLTable(1, summaryData.numberOfStations(), dates.length + 1);

			table.getHeaderRow(0).getCell(0).setValue("Station ID");
			table.getHeaderRow(0).setStyleClass("tdtitle");
			for (int dayCol = 0; dayCol < dates.length; dayCol++) {
				Object fieldName = null;
				File f =
						structure.getDailyIndexFile(-dayCol);
				// The header links a day only when printDailyEvents wrote its index; otherwise it
				// shows the date or a dash, depending on includeDaysWithNoDataInSummary.
				if (f.exists()) {
					fieldName = new HTMLAnchor(f.getName(), structure.formatDate(-dayCol));
				}
				else if (o.includeDaysWithNoDataInSummary) {
					fieldName = structure.formatDate(-dayCol);
				}
				else {
					fieldName = "-";
				}
				table.getHeaderRow(0).getCell(dayCol + 1).setValue(fieldName);

			}

			for (int stationRow = 0; stationRow < stationIds.size(); stationRow++) {

				HTMLTableCell cell = table.getBodyRow(stationRow).getCell(0);
				cell.setValue(stationIds.get(stationRow));

				cell.setStyleClass("tdtitle");
			}

			table.getTableStyle().textStyle.setTextAlign("center");

			for (int stationRow = 0; stationRow < stationIds.size(); stationRow++) {

				// Every ID in the sorted list was added through addRec, so a record exists for it.
				DailySummaryTableRec rec = summaryData.getRec(stationIds.get(stationRow));

				for (int dayCol = 0; dayCol < dates.length; dayCol++) {
					File report =
							structure.getStationDailyEventFile(rec.getStationId(), -dayCol);
					Object value = null;
					HTMLTableCell cell = table.getBodyRow(stationRow).getCell(dayCol + 1);

					// A station page can exist with a null status when it survives from an earlier
					// run and this run has no log for that day; such cells stay empty.
					if (report.exists()) {
						PollingEventStatus status = rec.status[dayCol];
						if (status != null) {
							String text = null;

							// A call that completed cleanly but fetched no files is shown as a
							// warning; for example, OK with 0 files renders as Warn: 0.
							if (status == PollingEventStatus.OK && rec.filesRetrieved[dayCol] == 0) {
								status = PollingEventStatus.WARNING;
							}

							switch (status) {
							case OK:
								cell.setStyleClass("completed");
								cell.getCellStyle().textStyle.setTextAlign("right");
								text = "Ok: " + rec.filesRetrieved[dayCol];
								break;
							case WARNING:
								cell.setStyleClass("warning");
								text = "Warn: " + rec.filesRetrieved[dayCol];
								break;
							case ERROR:
								cell.setStyleClass("error");
								text = "ERR: " + rec.filesRetrieved[dayCol];
								break;
							}

							HTMLAnchor a = new HTMLAnchor(report.getName(), text);
							value = a;
						}

					}
					cell.setValue(value);

				}
			}

			PrintWriter pw = new PrintWriter(structure.stationEventIndexSummary);
			try {
				printHTMLHead(o.numberOfDays + " Day Summary", false, pw, structure.stylesheet);

				HTMLRenderer.render(pw, table);
				printHTMLFoot(pw);
			}
			finally {
				pw.close();
			}

		}

		/**
		 * Writes the page opening, which links the stylesheet by bare name. Pages with addLinks
		 * get a link back to index_table.html, the fixed name also given to
		 * stationEventIndexSummary, so the two must be renamed together.
		 */
		private void printHTMLHead(String heading, boolean addLinks, PrintWriter pw, File styleSheet) {
			pw.println("<html>");
			pw.println("<head>");
			pw.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + styleSheet.getName() + "\">");
			pw.println("</head>");
			pw.println("<body>");
			if (heading != null) {
				pw.print("<div class=\"Title1\">");
				pw.print(heading);
				pw.println("</div>");
				if (addLinks) {
					pw.print("<a href=\"index_table.html\">Index</a>");
					pw.print("<hr />");
				}
				else {
					pw.print("<br />");
				}
			}
			pw.flush();
		}

		private void printHTMLFoot(PrintWriter pw) {
			pw.println("</body>");
			pw.println("</html>");
			pw.flush();
		}

	}

	/**
	 * Defaults: a 28-day window, no links or unknown sizes for raw files, and dated headers shown
	 * even for days without data.
	 */
	public static class LogFileReportOptions {
		public boolean showLinksToRawData = false;
		public boolean showSizesForRawFilesWithUnknown = false;
		public int numberOfDays = 28;
		public boolean includeDaysWithNoDataInSummary = true;
	}

	enum PollingEventStatus {
		OK, WARNING, ERROR
	}

	/**
	 * All events one device logged in one day; sessionId and callId reflect the most recently
	 * added event.
	 */
	static class PollingLogFileCallEvents {

		public ArrayList<PollingLogFileEvent> events = new ArrayList<PollingLogFileEvent>();

		public long sessionId;
		public int callId;
		private boolean containsError = false;

		public PollingLogFileCallEvents() {
		}

		/**
		 * Looks only at the last element, so the result depends on the list's current order; the
		 * list is never empty, because instances are created together with their first event.
		 */
		private boolean returnedOk() {
			if (events.get(events.size() - 1).actionId.equals("completed")) {
				return true;
			}
			return false;
		}

		public void add(PollingLogFileEvent event) {
			this.sessionId = event.sessionId;
			this.callId = event.callId;

			// One error event anywhere in the list is enough to downgrade a completed call to a
			// warning.
			if (event.actionId.equals("error")) {
				containsError = true;
			}

			this.events.add(event);
		}

		/**
		 * false sorts newest first and true oldest first.
		 */
		public void sortByDate(boolean dir) {
			SortByDate sbd = new SortByDate();
			sbd.direction = dir;
			java.util.Collections.sort(events, sbd);
		}

		/**
		 * Retrieves a status of this call events list.
		 * Ok - this call session was completed without errors
		 * Warning - there were errors reported, but the call was completed
		 * Error - the call terminated without completing.
		 */
		public PollingEventStatus getStatus() {
			// For example, events ending in completed with an earlier error give WARNING, while
			// events ending in anything other than completed give ERROR whatever came before.
			boolean isOk = returnedOk();
			if (isOk) {
				if (containsError) {
					return PollingEventStatus.WARNING;
				}
				else {
					return PollingEventStatus.OK;
				}
			}
			else {
				return PollingEventStatus.ERROR;
			}

		}

		/**
		 * Sums the counts carried by completed events, skipping any whose otherInfo is not an
		 * integer; for example, two completed events carrying 3 and 4 give 7.
		 */
		public int getFilesRetrieved() {
			int result = 0;
			for (PollingLogFileEvent e : events) {
				if (e.getAction() == PollingLogFileEvent.LogFileActivity.completed) {
					try {
						result += Integer.parseInt(e.otherInfo);
					}
					catch (Exception ex) {
					}
				}
			}
			return result;
		}
	}

	/**
	 * One station's status and file count for each day of the window, indexed by days before the
	 * report date.
	 */
	static class DailySummaryTableRec {
		private final String _stationId;
		final public PollingEventStatus[] status;
		final public int[] filesRetrieved; // number of files retrieved.

		public DailySummaryTableRec(String stationId, int totalDays) {
			this._stationId = stationId;
			this.status = new PollingEventStatus[totalDays];
			this.filesRetrieved = new int[totalDays];
		}

		public void addToStatus(int days, PollingEventStatus newStatus, int files) {
			// The index comes from Math.abs of the offset and must be below numberOfDays, or this
			// throws ArrayIndexOutOfBoundsException.
			status[Math.abs(days)] = newStatus;
			filesRetrieved[Math.abs(days)] = files;
		}

		public String getStationId() {
			return _stationId;
		}
	}

	/**
	 * Collects summary rows for every station seen across the window; stationIds keeps first-seen
	 * order, while recs gives lookup by ID.
	 */
	static class DailySummaryTable {

		public java.util.Date startingDate;
		public LogFileReportOptions o;
		private HashMap<String, DailySummaryTableRec> recs =
				new HashMap<String, DailySummaryTableRec>();
		private ArrayList<String> stationIds = new ArrayList<String>();

		public DailySummaryTable(Date startingDate, LogFileReportOptions o) {
			this.startingDate = startingDate;
			this.o = o;
		}

		/**
		 * Returns the existing record or creates one, so calling it again for the same station on
		 * another day fills a further slot of the same row.
		 */
		public DailySummaryTableRec addRec(String stationId) {
			DailySummaryTableRec result = recs.get(stationId);
			if (result == null) {
				result = new DailySummaryTableRec(stationId, o.numberOfDays);
				this.recs.put(stationId, result);
				stationIds.add(stationId);
			}
			return result;
		}

		public DailySummaryTableRec getRec(String stationId) {
			return recs.get(stationId);
		}

		public Iterator<DailySummaryTableRec> getAllRecs() {
			return recs.values().iterator();
		}

		public List<String> getAllStationIds() {
			return stationIds;
		}

		public int numberOfStations() {
			return recs.size();
		}

	}

	private static class SortByDate implements java.util.Comparator<PollingLogFileEvent> {
		private boolean direction = true;

		public int compare(PollingLogFileEvent first, PollingLogFileEvent second) {
			// The sign flip gives a descending order when direction is false; for example, times
			// 2000 and 1000 give a diff of -1000, so the later event sorts first.
			long diff = (direction ? 1 : -1) * (first.getTime() - second.getTime());
			if (diff > 0) {
				return 1;
			}
			else if (diff < 0) {
				return -1;
			}
			else {
				return 0;
			}
		}
	}

}
