/*
 * Checks how the CSV reader turns the rows of devices.txt into TrafficLoggerPollingEntry objects:
 * load reads the file, and entries yields one entry per data row. The file has a heading, a full
 * row, a blank line and a row that stops well before the action column. This covers both explicit
 * values and the defaults that an empty or missing cell takes.
 */
package com.wellalin.pollingsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.db.EnumAutoPollAction;

/** config/devices.txt, read through the CSV reader that the polling system uses. */
class TrafficLoggerPollingEntryConfigFileReader_CSVTest {

	@Test
	void shortRowsAndEmptyCellsTakeTheDefaults(@TempDir Path home) throws Exception {
		File devices = home.resolve("devices.txt").toFile();
		Files.writeString(devices.toPath(), String.join("\n",
				"active,spare,station,device,format,tz,dest,pattern,s1,s2,wait,tries,ip,port,remote,s3,specific,phone,user,password,comport,baud,lock,dlformat,action,service,ds,delete,flatten,binary",
				"true,,101,,imgurl,,,,,,5,2,127.0.0.1,8080,/cam/{0}.jpg,,,,,,,,,,ping,,,false,true,true",
				"",
				"X,,102,D102,transmetricrandom,X,,,,,,,,,,,,,,,,"));

		TrafficLoggerPollingEntryConfigFileReader_CSV reader = new TrafficLoggerPollingEntryConfigFileReader_CSV(devices);
		reader.load("client", "group", 0);
		List<TrafficLoggerPollingEntry> entries = new ArrayList<>();
		reader.entries().forEach(entries::add);
		// The heading and the blank line produce no entries, so three lines after the heading give
		// two.
		assertEquals(2, entries.size());

		TrafficLoggerPollingEntry full = entries.get(0);
		// Row 101 leaves the device cell empty, so the device id takes the station value.
		assertEquals("101", full.getConnectionDetails().deviceID);
		assertEquals("imgurl", full.deviceFormat);
		// Wait is given in seconds: 5 becomes 5000 ms.
		assertEquals(5000, full.getConnectionDetails().maxWaitTimeMSecs);
		assertEquals(2, full.getMaximumNumberOfTries());
		assertEquals(8080, full.getConnectionDetails().port);
		assertEquals("/cam/{0}.jpg", full.getConnectionDetails().remoteFolder);
		assertEquals(EnumAutoPollAction.ping, full.pollAction);
		assertFalse(full.getConnectionDetails().deleteAfterAutopPollDownload);
		assertTrue(full.getConnectionDetails().flattenDirectories);

		TrafficLoggerPollingEntry shortRow = entries.get(1);
		// An active cell of X still gives an active entry.
		assertTrue(shortRow.active);
		assertEquals("D102", shortRow.getConnectionDetails().deviceID);
		// An X time zone and an empty IP cell both leave null.
		assertNull(shortRow.getConnectionDetails().timeZone);
		assertNull(shortRow.getConnectionDetails().IPAddress);
		// Missing cells take defaults: port 80, baud 9600, action download, delete after download
		// on and flatten off, the opposite of row 101's explicit false and true.
		assertEquals(80, shortRow.getConnectionDetails().port);
		assertEquals(9600, shortRow.getConnectionDetails().baudRate);
		assertEquals(EnumAutoPollAction.download, shortRow.pollAction);
		assertTrue(shortRow.getConnectionDetails().deleteAfterAutopPollDownload);
		assertFalse(shortRow.getConnectionDetails().flattenDirectories);
	}
}
