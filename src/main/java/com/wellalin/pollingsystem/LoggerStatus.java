/*
 * Holds one logger's status readings and prints them as CSV lines or as a GeoJSON-style
 * FeatureCollection through a shared printer base. Callers fill the public fields and otherSetup,
 * pass each status to doPrint, then call doClose once to finish the output.
 */
package com.wellalin.pollingsystem;

import com.vaultagemedia.io.json.SimpleJSONWriter;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class LoggerStatus {
	public String stationId;
	public String firmwareVersion;
	public String serialNumber;
	public EnumLoggerUnits engineeringUnits;
	public long currentTime;
	public long availableMemory;

	/**
	 * Extra readings keyed by message constant; both printers read the battery voltage under
	 * DEV_BATTERY_VOLTAGE, and a missing entry yields null.
	 */
	public final Map<EnumLanguage, String> otherSetup = new HashMap<EnumLanguage, String>();

	public abstract static class LoggerStatusPrinter
	{
		protected final PrintWriter pw;
		public LoggerStatusPrinter(PrintWriter pw) {
			this.pw = pw;
		}
		public abstract void doPrint(LoggerStatus status);
		public abstract void doClose();
	}

	public static class LoggerStatusCSVPrinter extends LoggerStatusPrinter
	{
		public LoggerStatusCSVPrinter(PrintWriter pw) {
			super(pw);
		}

		@Override
		public void doPrint(LoggerStatus status) {
			// Column order: station id, ISO 8601 time, firmware, free memory, battery voltage.
			// Values are written as they are, one record a line.
			pw.print(status.stationId);
			pw.print(",");
			pw.print(RawFmtUtils.ISO8601_format(status.currentTime));
			pw.print(",");
			pw.print(status.firmwareVersion);
			pw.print(",");
			pw.print(status.availableMemory);
			pw.print(",");
			// PrintWriter writes a missing voltage, like any null field, as the text null.
			pw.println(status.otherSetup.get( EnumLanguage.DEV_BATTERY_VOLTAGE ));
		}

		@Override
		public void doClose() {}
	}
	
	public static class LoggerStatusJSONPrinter extends LoggerStatusPrinter
	{
		private int numRecords = 0;
		private final SimpleJSONWriter out;
		public LoggerStatusJSONPrinter(PrintWriter pw) {
			super(pw);
			this.out = new SimpleJSONWriter( pw );
			// The opening is written here and closed only by doClose, so the output is complete
			// JSON only after doClose runs once.
			out.println("{\"type\": \"FeatureCollection\", \"features\": [");
		}

		@Override
		public void doPrint(LoggerStatus status) {
			// One object a record, a comma before each after the first.
			out.print( (numRecords > 0 ? ",\n{" : "{") + "\"currenttime\": " +  SimpleJSONWriter.toJSONFriendlyValue( RawFmtUtils.ISO8601_format(status.currentTime)  ) + ", ");
			// The key comes from getMessage, so this field is named batteryvoltage.
			out.print( "\"" + EnumLanguage.DEV_BATTERY_VOLTAGE.getMessage() + "\": " +  SimpleJSONWriter.toJSONFriendlyValue( status.otherSetup.get( EnumLanguage.DEV_BATTERY_VOLTAGE )  ) + ", ");
			out.print( "\"firmwareversion\": " +  SimpleJSONWriter.toJSONFriendlyValue( status.firmwareVersion  ) + ", ");
			out.print( "\"availableMemory\": " +  SimpleJSONWriter.toJSONFriendlyValue( status.availableMemory  ) + "}");
			// Counts records so only the first object goes without a leading comma; two prints
			// give one object, a comma and newline, then the second.
			numRecords++;
		}

		@Override
		public void doClose() {
			out.println("\n]}");
		}
	}
}
