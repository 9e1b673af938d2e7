/*
 * Streams a log file line by line: read skips blank lines, turns every other line into a
 * TOPSLogEntry through decode and hands it to the adapter, stopping at end of file or when the
 * adapter returns false; the reader is closed in every case, a decode failure included.
 */
package com.caldelio.tops;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Reads a TOPS log file: one entry a line, tab-separated
 * "type	yyyy-MM-dd HH:mm:ss	from	message" (type Info, Warning, Error or Log; from a
 * TOPSFromType label). Blank lines are skipped.
 */
public class TOPSLogFileReader {

	public void read(File file, TOPSLogFileReaderAdapter adapter) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty()) continue;
				if (!adapter.receive(decode(line))) break;
			}
		}
		finally {
			in.close();
		}
	}

	private TOPSLogEntry decode(String line) throws Exception {
		// The limit of 4 keeps any tabs inside the message in the fourth field; a line with fewer
		// than four fields throws ArrayIndexOutOfBoundsException, which ends the read.
		String[] f = line.split("\t", 4);
		TOPSLogEntry result = new TOPSLogEntry();
		result.type = TOPSLogEntry.TOPSLogEntryType.fromString(f[0].trim());
		// Splitting on dash, space and colon gives six numbers (year, month, day, hour, minute,
		// second), stored in that order.
		String[] t = f[1].trim().split("[- :]");
		for (int i = 0; i < 6; i++) {
			result.arrivedYMD_HMS[i] = Integer.parseInt(t[i]);
		}
		result.from = TOPSLogEntry.TOPSFromType.fromString(f[2].trim());
		result.message = TOPSLogEntry.TOPSLogEntryMessage.fromString(f[3]);
		return result;
	}
}
