/*
 * Runs a SnapsLogger against SnapsDevice on a loopback socket, which sends the seven RECORDS in
 * order, and checks what the logger echoes, what it writes to the day file, and what reaches the
 * error log. session() waits until every record has been counted as a message or an error, then
 * checks the totals, so both tests see four good records and three bad ones. The deviceSpecific
 * string selects behaviour: a second field of 0 gives one table per record, 15 aggregates into
 * 15-minute periods, and the fourth field turns error logging on or off.
 */
package com.pelvitia.snaps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.wimshot.ConnectionDetails;

import standins.SnapsDevice;

/**
 * A snaps realtime session on the sensor stand-in: each record parsed, echoed as a table and
 * written to the day file, or aggregated per period; an unreadable record goes to the error log.
 */
class SnapsLoggerTest {
	@TempDir
	Path dir;

	/**
	 * Records 2, 3 and 4 are the bad ones: a non-numeric count, a lane of nine fields, and a time
	 * with no lanes.
	 */
	private static final String[] RECORDS = {
			"2026-12-15 02:00:00;NB1,12,61.5,60.0,7.2,5,4,2,1,0,0;SB1,9,58.0,57.5,5.1,4,3,1,1,0,0",
			"2026-12-15 02:05:00;NB1,14,63.0,62.5,8.0,6,5,2,1,0,0",
			"2026-12-15 02:10:00;NB1,x,64.5,64.0,6.1,4,4,1,1,0,0",
			"2026-12-15 02:12:00;NB1,10,60.0,59.0,5.0,4,3,2,1",
			"2026-12-15 02:13:00",
			"2026-12-15 02:15:00;NB1,16,60.0,59.5,9.3,7,5,2,1,1,0;SB1,12,56.0,56.0,6.9,6,3,2,1,0,0",
			"2026-12-15 02:30:00;NB1,11,65.0,64.5,6.4,5,3,2,1,0,0" };

	/** Runs a session on the records until the stand-in has sent them all, and returns what was echoed. */
	private List<String> session(String deviceSpecific) throws Exception {
		Path records = Files.write(dir.resolve("records.txt"), List.of(RECORDS));
		// One record every 50 ms: the driver keeps only the last record of what one read brings.
		List<String> echoed = Collections.synchronizedList(new ArrayList<String>());
		try (ServerSocket device = SnapsDevice.start(0, records, 50)) {
			ConnectionDetails conn = new ConnectionDetails();
			conn.IPAddress = "127.0.0.1";
			conn.port = device.getLocalPort();
			conn.deviceID = "SNP7";
			conn.timeZone = "UTC";
			conn.deviceSpecific = deviceSpecific;
			conn.setDestinationFolder(dir.resolve("dest").toFile());
			SnapsLogger logger = new SnapsLogger();
			logger.start(1, conn, echoed::add);
			long end = System.currentTimeMillis() + 10000;
			// Waits up to 10 s until all seven records are accounted for; on timeout the count
			// assertions below fail.
			while (logger.getActivity().totalMessages + logger.getActivity().errors < RECORDS.length && System.currentTimeMillis() < end)
				Thread.sleep(20);
			// The AYT check goes to the live sensor, so it must run before stop.
			assertTrue(logger.running(true), "the sensor answers AYT");
			assertEquals(4, logger.getActivity().totalMessages);
			assertEquals(3, logger.getActivity().errors);
			logger.stop();
		}
		return echoed;
	}

	private List<String> dayFile() throws Exception {
		return Files.readAllLines(dir.resolve("dest/SNP7/2026_12_15.txt"));
	}

	@Test
	void eachRecordIsEchoedAndWrittenToTheDayFileAndBadRecordsToTheLog() throws Exception {
		List<String> echoed = session("2000|0|60000|true");

		List<String> first = List.of("SNP7 2026/12/15 02:00:00",
				"NB1         |  12 61.5 60.0 7.2 6 5 4 2 1 0 0",
				"SB1         |   9 58.0 57.5 5.1 6 4 3 1 1 0 0",
				"-------------------");
		assertEquals(first, echoed.subList(0, 4));
		assertEquals(List.of("SNP7 2026/12/15 02:05:00", "NB1         |  14 63.0 62.5 8.0 6 6 5 2 1 0 0", "-------------------"), echoed.subList(4, 7));
		// A record echoes a header line, one line per lane and a separator: two two-lane records
		// give 4 lines each and two one-lane records 3 each.
		assertEquals(4 + 3 + 4 + 3, echoed.size());
		// The day file holds exactly what was echoed, in the same order.
		assertEquals(echoed, dayFile());
		String log = Files.readString(dir.resolve("dest/SNP7.log"));
		assertTrue(log.contains("1 Connected") && log.contains("Opened data file 2026_12_15.txt") && log.contains("1 Disconnected"), log);
		assertTrue(log.contains("java.text.ParseException: lane 1: For input string: \"x\""), log);
		assertTrue(log.contains("java.text.ParseException: lane 1 has 9 fields, needs 11 or more"), log);
		assertTrue(log.contains("java.text.ParseException: no lanes in record"), log);
	}

	@Test
	void anAggregatingSessionWritesOneLinePerLaneAndPeriodOnly() throws Exception {
		session("2000|15|60000|false");

		// In the 02:00 period NB1 sums records 0 and 1: 12+14=26 vehicles, 5+6=11, 4+5=9, and 62.3
		// matches the count-weighted speed (61.5·12+63.0·14)/26; the 02:30 record gives no line,
		// and the three bad records contribute nothing.
		assertEquals(List.of("2026/12/15 02:00,2,NB1,26,11,9,4,2,0,0,62.3,7.6",
				"2026/12/15 02:00,2,SB1,9,4,3,1,1,0,0,58.0,5.1",
				"2026/12/15 02:15,1,NB1,16,7,5,2,1,1,0,60.0,9.3",
				"2026/12/15 02:15,1,SB1,12,6,3,2,1,0,0,56.0,6.9"), dayFile());
		assertTrue(!Files.exists(dir.resolve("dest/SNP7.log")), "no error log when errors are not logged");
	}
}
