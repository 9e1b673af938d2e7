/*
 * Tests polling of an AlnotoWIM HTTP server started on a free local port and fed a small records
 * CSV. The first two tests drive PollingHome with one configuration row per device and check which
 * day files appear in the destination and what the day log records; the third calls
 * AlnotoWIMPollingLogger directly with a temp folder. Destinations are prefilled with day files so
 * that only the last days count as missing, and every server is stopped after each test.
 */
package com.alnoto.wimlogger.polling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.wellalin.pollingsystem.PollingHome;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemDownloadFile;

import standins.AlnotoWIM;

/** The alnoto driver polled from the stand-in of the station's export service. */
@Timeout(60)
class AlnotoWIMPollingTest {

	/**
	 * Matches the yyyyMMdd part of day file names such as AL1_yyyyMMdd0000_0.TXT.
	 */
	private static final DateTimeFormatter NAME_DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

	@TempDir
	Path dir;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	@AfterEach
	void stopStations() {
		servers.forEach(s -> s.stop(0));
	}

	/** A station with two vehicles a day, at 06:00:05 and 23:59:59 (the later one first in the file). */
	private int station(boolean digest) throws Exception {
		// The rows are out of time order and preceded by a # line; the expected day files drop
		// that line, sort the rows and prefix each time with the day in UTC.
		File records = Files.writeString(dir.resolve("records.csv"),
				"# test\nStartTimeStr,Lane,Speed\n23:59:59,2,80.5\n06:00:05,1,95.0\n").toFile();
		// Port 0 lets the OS choose; the digest flag picks the login scheme the server asks for.
		HttpServer s = AlnotoWIM.start(0, records, "wim", "pw", digest);
		servers.add(s);
		return s.getAddress().getPort();
	}

	private static LocalDate today() {
		// UTC, matching the Z times the day files carry.
		return LocalDate.now(ZoneOffset.UTC);
	}

	/** A destination holding the day files of the station from 1 January up to (not including) the given day. */
	private Path destWithDaysBefore(String device, LocalDate notFrom) throws Exception {
		Path dest = Files.createDirectories(dir.resolve("dest" + device));
		// Each file holds just old, enough to mark that day as already fetched.
		for (LocalDate d = LocalDate.of(today().getYear(), 1, 1); d.isBefore(notFrom); d = d.plusDays(1))
			Files.writeString(dest.resolve(device + "_" + d.format(NAME_DAY) + "0000_0.TXT"), "old");
		return dest;
	}

	@Test
	void aPollFetchesEachMissingDayOfTheYearAsCsvThroughTheDigestLogin() throws Exception {
		// From the third day of the year on, two days back still lies within this year.
		assumeTrue(today().getDayOfYear() > 2, "the poll asks for the days of this year only");
		int port = station(true);
		// The missing days are from and the day after it; today is not fetched.
		LocalDate from = today().minusDays(2);
		Path dest = destWithDaysBefore("AL1", from);
		// Another station's file of yesterday does not count for AL1.
		Files.writeString(dest.resolve("AL9_" + today().minusDays(1).format(NAME_DAY) + "0000_0.TXT"), "other");
		PollingHome home = new PollingHome(dir.resolve("home"));

		assertEquals(0, home.run(home.config("", PollingHome.row("AL1", "alnoto", dest.toString(), "S/N", port, "X", "wim", "pw", "download")), 1));

		// The trailing 2 matches the two missing days.
		assertTrue(home.dayLog().contains("AL1 1,1,files,2"), home.dayLog().toString());
		for (LocalDate d : List.of(from, from.plusDays(1))) {
			String csv = Files.readString(dest.resolve("AL1_" + d.format(NAME_DAY) + "0000_0.TXT"));
			// Both vehicles fall on each requested day, since the records hold only times of day.
			assertEquals("StartTimeStr,Lane,Speed\n" + d + "T06:00:05Z,1,95.0\n" + d + "T23:59:59Z,2,80.5\n", csv);
		}
		assertTrue(home.dayLog().contains("AL1 1,1,completed"), home.dayLog().toString());
	}

	@Test
	void theBasicLoginIsAnsweredAndAWrongPasswordEndsThePollWithTheStationsAnswer() throws Exception {
		assumeTrue(today().getDayOfYear() > 2, "the poll asks for the days of this year only");
		int port = station(false);
		LocalDate yesterday = today().minusDays(1);
		// Each device has its own destination, so yesterday is the only missing day for either.
		Path good = destWithDaysBefore("AL1", yesterday);
		Path bad = destWithDaysBefore("AL2", yesterday);
		PollingHome home = new PollingHome(dir.resolve("home"));

		// Same server and user for both rows; only AL2's password differs.
		home.run(home.config("", PollingHome.row("AL1", "alnoto", good.toString(), "S/N", port, "X", "wim", "pw", "download"),
				PollingHome.row("AL2", "alnoto", bad.toString(), "S/N", port, "X", "wim", "wrong", "download")), 1);

		String name = "_" + yesterday.format(NAME_DAY) + "0000_0.TXT";
		assertTrue(Files.readString(good.resolve("AL1" + name)).contains(yesterday + "T06:00:05Z,1,95.0"));
		// A refused login leaves no day file behind.
		assertFalse(Files.exists(bad.resolve("AL2" + name)));
		// The log line ends with the server's own answer, Unauthorized.
		assertTrue(home.dayLog().contains("AL2 2,1,download_failed,Unauthorized"), home.dayLog().toString());
	}

	/** With a temp destination folder the reply is written there and then moved to the destination. */
	@Test
	void aTempDestinationReceivesTheDayWhichIsThenMoved() throws Exception {
		int port = station(true);
		Path dest = Files.createDirectories(dir.resolve("dest"));
		Path temp = Files.createDirectories(dir.resolve("temp"));
		// Builds the polling entry by hand to run the logger without PollingHome.
		TrafficLoggerPollingEntry entry = new TrafficLoggerPollingEntry();
		entry.getConnectionDetails().deviceID = "AL1";
		entry.getConnectionDetails().IPAddress = "127.0.0.1";
		entry.getConnectionDetails().port = port;
		entry.getConnectionDetails().userName = "wim";
		entry.getConnectionDetails().password = "pw";
		entry.getConnectionDetails().setDestinationFolder(dest.toFile());
		entry.getConnectionDetails().setTempDestinationFolder(temp.toFile());
		AlnotoWIMPollingLogger logger = new AlnotoWIMPollingLogger();
		logger.connect(entry);
		try {
			// The day requested comes from the file name, not from today.
			TrafficLoggerDataFile file = new AlnotoDataFile("AL1_202601050000_0.TXT");
			logger.retrieveData(file, new TrafficLoggerPollingSystemDownloadFile[] {new TrafficLoggerPollingSystemDownloadFile(dest.toFile(), temp.toFile(), file.getName())},
					null, false, false, null);
		}
		finally {
			// In finally, so a failed retrieve still runs disconnect.
			logger.disconnect();
		}

		assertEquals("StartTimeStr,Lane,Speed\n2026-01-05T06:00:05Z,1,95.0\n2026-01-05T23:59:59Z,2,80.5\n",
				Files.readString(dest.resolve("AL1_202601050000_0.TXT")));
		// The move leaves the temp folder empty.
		assertEquals(0, temp.toFile().list().length);
	}
}
