/*
 * Holds one parsed TOPS log line: severity, source, arrival time fields and a decoded message.
 * TOPSLogEntryMessage.fromString picks a subclass from the text and strips a trailing " False".
 * The subclass then extracts station, site, bracket text, file name or a count at fixed offsets.
 * The station comes from the message when it has one, otherwise from a presumed value set from
 * outside.
 */
package com.caldelio.tops;

import com.wellalin.traffic.common.TimeUtils;

public class TOPSLogEntry {
	public TOPSLogEntryType type;
	public TOPSFromType from;
	/**
	 * Holds year, month, day, hour, minute and second in that order, as getDateTime reads them;
	 * the month is passed to TimeUtils minus one.
	 */
	public final int[] arrivedYMD_HMS = new int[6];
	public TOPSLogEntryMessage message;
	private String presumedStationID;

	public long getDateTime() {
		return TimeUtils.newCalendar(arrivedYMD_HMS[0], arrivedYMD_HMS[1]-1, arrivedYMD_HMS[2], arrivedYMD_HMS[3], arrivedYMD_HMS[4], arrivedYMD_HMS[5], 0).getTimeInMillis();
	}

	public long getDate() {
		// Uses only year, month and day, so every entry of one day yields the same value, which
		// TOPSLogEntryList uses as its grouping key.
		return TimeUtils.newCalendar(arrivedYMD_HMS[0], arrivedYMD_HMS[1]-1, arrivedYMD_HMS[2]).getTimeInMillis();
	}

	public boolean hasActualStationID() {
		return message != null && message.getStationID() != null;
	}

	public String getStationID() {
		// Falls back to the presumed station when the message is null or names no station.
		return hasActualStationID() ? getActualStationID() : getPresumedStationID();
	}

	public String getActualStationID() {
		return message.getStationID();
	}

	public void setPresumedStationID(String value) {
		this.presumedStationID = value;
	}

	public String getPresumedStationID() {
		return this.presumedStationID;
	}

	public enum TOPSLogEntryType {
		Info,
		Warning,
		Error,
		Log;

		public static TOPSLogEntryType fromString(String value) {
			// valueOf is case-sensitive and throws IllegalArgumentException for any other text.
			return TOPSLogEntryType.valueOf(value);
		}
 	}

	public enum TOPSFromType {
		ADR_Bin_Import("ADR Bin Import"),
		Auto_Import("Auto-Import"),
		Data_Check("Data Check"),
		TOPS("TOPS"),
		Database_Server("Database Server"),
		Data_Transfer("Data Transfer"),
		ADR_Commander("ADR Commander"),
		Import_Server("Import Server");

		private String label;

		private TOPSFromType(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public static TOPSFromType fromString(String data) {
			for (TOPSFromType ft : TOPSFromType.values()) {
				// Labels are tried as prefixes in declared order and the first match wins. For
				// example, "Data Transfer done" gives Data_Transfer, while text matching no label
				// gives null.
				if (data.startsWith(ft.label)) return ft;
			}

			return null;
		}
	}

	public static abstract class TOPSLogEntryMessage {
		private String data;

		public final void decode(String msg) throws Exception {
			data = msg;
			// " False" is six characters and " False " is seven; only the stripped text reaches
			// doDecode and toString.
			if (msg.endsWith(" False")) {
				data = msg.substring(0, msg.length() - 6);
			}
			else if (msg.endsWith(" False ")) {
				data = msg.substring(0, msg.length() - 7);
			}

			try {
				doDecode(data);
			}
			catch(Exception ex) {
				// The unstripped text is printed to standard error before the exception
				// propagates.
				System.err.println(msg);
				throw ex;
			}
		}

		@Override
		public String toString() {
			return data;
		}

		public abstract String getStationID();
		public abstract void doDecode(String msg) throws Exception;
		public abstract Object getParameter();

		public static TOPSLogEntryMessage fromString(String msg) throws Exception {
			TOPSLogEntryMessage result = null;

			// Order matters: prefixes are tested before substrings, so "3 files to be retrieved"
			// becomes FileToBeRetrieved, and anything unmatched becomes a StringMessage.
			if (msg.startsWith("Connecting to Station:")) {
				result = new ConnectingToStation();
			}
			else if (msg.startsWith("Communication to Station:")) {
				result = new CommunicationToStation();
			}
			else if (msg.startsWith("Retrieved File")) {
				result = new RetrievedFile();
			}
			else if (msg.startsWith("Connected OK")) {
				result = new ConnectedOK();
			}
			else if (msg.contains("files to be retrieved")) {
				result = new FileToBeRetrieved();
			}
			else if (msg.contains("files imported.")) {
				result = new FilesImported();
			}
			else if (msg.contains("Unable to connect to Station")) {
				result = new UnableToConnect();
			}
			else if (msg.contains("Failed to transfer file")) {
				result = new FailedToTransferFile();
			}
			else if (msg.startsWith("Some or all of the data ")) {
				result = new DataOverlaps();
			}
			else {
				result = new StringMessage();
			}

			result.decode(msg);
			return result;
		}
	}

	/**
	 * Keeps only the text: with no station or parameter, the log line carries the message text and
	 * the entry relies on a presumed station.
	 */
	public static class StringMessage extends TOPSLogEntryMessage {

		@Override
		public void doDecode(String msg) throws Exception { }

		@Override
		public String getStationID() {
			return null;
		}

		@Override
		public Object getParameter() {
			return null;
		}
	}

	public static class ConnectingToStation extends TOPSLogEntryMessage {
		public String stationID;
		public String siteID;
		public String brackets;
		public String phoneNumber;

		@Override
		public void doDecode(String msg) throws Exception {
			int pos3, pos4, pos5, pos6;

			// 23 is the length of "Connecting to Station: ", so the station ID runs from there to
			// the next space.
			int pos1 = 23;
			int pos2 = msg.indexOf(' ', pos1);

			this.stationID = msg.substring(pos1, pos2);

			// Skips the space and the six characters after it to reach the site ID, which also
			// ends at a space.
			pos1 = pos2+7;
			pos2 = msg.indexOf(' ', pos1);

			this.siteID = msg.substring(pos1, pos2);

			pos3 = msg.indexOf('(', pos1);
			pos4 = msg.lastIndexOf(')', msg.length()-1);

			// A gap under 25 characters also counts: '(' at 40 and ')' at 60 gives 20, so the text
			// runs to the end. With no ')' the gap is negative.
			if(pos4-pos3<25) {
				// no usable closing ')': take the rest of the message
				pos4 = msg.length();
			}

			this.brackets = msg.substring(pos3+1, pos4);

			// the phone number starts at '+' and runs up to the next space
			pos5 = this.brackets.indexOf('+');

			if (pos5 > -1) {
				pos6 = this.brackets.indexOf(' ', pos5+1);
				this.phoneNumber = this.brackets.substring(pos5, pos6).trim();
			}
			else {
				this.phoneNumber = "?";
			}
		}

		@Override
		public String getStationID() {
			return this.stationID;
		}

		@Override
		public Object getParameter() {
			return this.brackets;
		}
	}

	public static class CommunicationToStation extends TOPSLogEntryMessage {
		public String stationID;
		public String siteID;
		public String brackets;

		@Override
		public void doDecode(String msg) throws Exception {
			// 26 is the length of "Communication to Station: "; here the station ID ends at a
			// comma rather than a space.
			int pos1 = 26;
			int pos2 = msg.indexOf(',', pos1);

			this.stationID = msg.substring(pos1, pos2);

			// Skips the comma and the seven characters after it to reach the site ID, which ends
			// at a space.
			pos1 = pos2+8;
			pos2 = msg.indexOf(' ', pos1);

			this.siteID = msg.substring(pos1, pos2);

			pos1 = msg.indexOf('(', pos1);
			pos2 = msg.lastIndexOf(')', msg.length()-1);

			if (pos2 < 0) pos2 = msg.length();

			this.brackets = msg.substring(pos1 + 1, pos2);
		}

		@Override
		public String getStationID() {
			return this.stationID;
		}

		@Override
		public Object getParameter() {
			return this.brackets;
		}
	}

	public static class UnableToConnect extends TOPSLogEntryMessage {
		@Override
		public void doDecode(String msg) throws Exception { }

		@Override
		public String getStationID() {
			return null;
		}

		@Override
		public Object getParameter() {
			return null;
		}
	}

	public static class FailedToTransferFile extends TOPSLogEntryMessage {
		@Override
		public void doDecode(String msg) throws Exception { }

		@Override
		public String getStationID() {
			return null;
		}

		@Override
		public Object getParameter() {
			return null;
		}
	}

	public static class DataOverlaps extends TOPSLogEntryMessage {
		@Override
		public String getStationID() {
			return null;
		}

		@Override
		public void doDecode(String msg) throws Exception { }

		@Override
		public Object getParameter() {
			return null;
		}
	}

	public static class RetrievedFile extends TOPSLogEntryMessage {
		public String fileName;

		@Override
		public void doDecode(String msg) throws Exception {
			int pos1, pos2;

			// Starts one character past "Retrieved File" (14 characters), skipping the separator
			// after it.
			pos1 = 15;
			// Searching from length minus two ignores a trailing space. In a 50-character message,
			// a last space at 45 drops the final word. A last space at 30 lies more than ten
			// characters from the end, so the whole rest is kept.
			pos2 = msg.lastIndexOf(' ', msg.length()-2);

			if (pos2 < msg.length()-10) {
				pos2 = msg.length();
			}

			this.fileName = msg.substring(pos1, pos2);
		}

		@Override
		public String getStationID() {
			return null;
		}

		@Override
		public Object getParameter() {
			// ":-1" is appended to the file name in every parameter this returns.
			return this.fileName + ":-1";
		}
	}

	public static class ConnectedOK extends TOPSLogEntryMessage {
		@Override
		public void doDecode(String msg) throws Exception {
		}

		@Override
		public String getStationID() {
			return null;
		}

		@Override
		public Object getParameter() {
			return null;
		}
	}

	public static class FileToBeRetrieved extends TOPSLogEntryMessage {
		public int numberOfFiles;

		@Override
		public void doDecode(String msg) throws Exception {
			// The count is the text before the first space; non-numeric text makes parseInt throw,
			// which decode reports and rethrows.
			int pos = msg.indexOf(' ');

			this.numberOfFiles = Integer.parseInt(msg.substring(0, pos));

			if (this.numberOfFiles == 0) {
				return;
			}
		}

		@Override
		public String getStationID() {
			return null;
		}

		@Override
		public Object getParameter() {
			return this.numberOfFiles;
		}
	}

	public static class FilesImported extends TOPSLogEntryMessage {
		public int numberOfFiles;

		@Override
		public void doDecode(String msg) throws Exception {
			int pos = msg.indexOf(' ');

			this.numberOfFiles = Integer.parseInt(msg.substring(0, pos));
		}

		@Override
		public String getStationID() {
			return null;
		}

		@Override
		public Object getParameter() {
			return this.numberOfFiles;
		}
	}
}
