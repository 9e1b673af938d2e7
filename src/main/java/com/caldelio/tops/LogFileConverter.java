/*
 * Reads every regular file in one directory into a single entry list, then writes one TPS log per
 * day into a second directory. Returns the total number of entries read.
 */
package com.caldelio.tops;

import com.wellalin.wimshot.ApplicationLogger;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class LogFileConverter {

	public int convert(File topsLogFileDir, File tpsLogDir) throws Exception {
		TOPSLogFileReader reader = new TOPSLogFileReader();
		TOPSLogEntryList adapter = new TOPSLogEntryList();

		File[] logFiles = topsLogFileDir.listFiles();

		for (File lf : logFiles) {
			if (lf.isFile()) {
				try {
					reader.read(lf, adapter);
				}
				catch(Exception ex) {
					// The wrapping exception's message is the absolute path of the file that
					// failed.
					throw new Exception(lf.getAbsolutePath(), ex);
				}
			}
		}

		Iterator<Long> dates = adapter.getDates();

		while(dates.hasNext()) {
			long date = dates.next();
			List<TOPSLogEntry> entriesForDate = adapter.subSet(date);

			ApplicationLogger tpsLog = new ApplicationLogger();
			tpsLog.open(tpsLogDir, date, false);

			try {
				// A new analyzer runs for each day, so call counters and presumed stations restart
				// daily; the logger is closed even if writing fails.
				LogEntryRelationshipAnalyzer.toTPSLogFile(entriesForDate, tpsLog);
			}
			finally {
				tpsLog.close();
			}
		}

		return adapter.size();
	}
}
