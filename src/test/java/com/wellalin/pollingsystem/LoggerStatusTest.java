/*
 * Checks the status log that ApplicationLogger writes when its config names a status printer.
 * statusLog passes two LoggerStatus records through logStatus, closes the log and reads back the
 * file whose name is 13 digits. The CSV printer writes one line per record, with the fields in the
 * order station, time, firmware, memory, battery voltage. The JSON printer writes one object with
 * a features array that holds one object per record.
 */
package com.wellalin.pollingsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.wimshot.ApplicationLogger;

/** The status log of mode 8: the configured printer writes each counter's status into ApplicationLogger's log. */
class LoggerStatusTest {

	@TempDir
	Path logs;

	/** The status log after two counters' records, written as mode 8 writes them. */
	private String statusLog(Class<?> printer) throws Exception {
		TrafficLoggerPollingSystemConfig config = new TrafficLoggerPollingSystemConfig();
		config.statusPrinter = printer.getName();
		ApplicationLogger log = new ApplicationLogger(config);
		log.open(logs.toFile(), false);
		for (String station : new String[] {"PHX19", "RR3SITE19"}) {
			LoggerStatus status = new LoggerStatus();
			status.stationId = station;
			status.currentTime = 1781000000000L;
			status.firmwareVersion = "3.01";
			// Memory is set to the length of the station name, so the two records differ: 5 for
			// PHX19 and 9 for RR3SITE19, as both tests expect.
			status.availableMemory = station.length();
			status.otherSetup.put(EnumLanguage.DEV_BATTERY_VOLTAGE, "12.6");
			log.logStatus(status, this);
		}
		log.close();
		// The filter keeps only names of 13 digits followed by .txt, which skips any other file
		// the logger creates in the folder, and files[0] takes the first match.
		File[] files = logs.toFile().listFiles((d, name) -> name.matches("\\d{13}\\.txt"));
		return Files.readString(files[0].toPath());
	}

	@Test
	void theCSVPrinterWritesARecordALine() throws Exception {
		assertEquals(List.of("PHX19,2026-06-09T10:13:20Z,3.01,5,12.6", "RR3SITE19,2026-06-09T10:13:20Z,3.01,9,12.6"),
				statusLog(LoggerStatus.LoggerStatusCSVPrinter.class).lines().toList());
	}

	@Test
	void theJSONPrinterWritesAnObjectARecord() throws Exception {
		JSONArray features = (JSONArray) ((JSONObject) new JSONParser().parse(statusLog(LoggerStatus.LoggerStatusJSONPrinter.class))).get("features");
		assertEquals(2, features.size());
		// json-simple parses whole numbers as Long, so RR3SITE19's memory of 9 is compared as 9L.
		assertEquals(9L, ((JSONObject) features.get(1)).get("availableMemory"));
		// The value stored under EnumLanguage.DEV_BATTERY_VOLTAGE appears under the key
		// batteryvoltage and stays a string.
		assertEquals("12.6", ((JSONObject) features.get(0)).get("batteryvoltage"));
	}
}
