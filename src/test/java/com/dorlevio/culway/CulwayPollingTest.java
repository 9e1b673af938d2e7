/*
 * Polls the culway driver over TCP against a CulwayDevice that serves the data file DATA. Each
 * test checks the CRD file landed in dest/, the day log entries, and the exact commands sent to
 * the station. The key lines of DATA give the station id, direction, site and lane count, and the
 * $ lines are vehicle records that are copied into the landed file. Each test builds a fresh
 * PollingHome and devices.txt, and a second run in the same test depends on the files the first
 * run left in dest/.
 */
package com.dorlevio.culway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.PollingHome;

import standins.CulwayDevice;

/** The culway driver polled by the polling system over TCP, against the stand-in. */
@Timeout(60)
class CulwayPollingTest {

	@TempDir
	Path home;

	/**
	 * Extra keys appended to this text, such as cut=60, change how the device behaves.
	 */
	static final String DATA = String.join("\n", "station=HW1", "direction=NB", "site=Test site", "lanes=2", "firmware=WIM V4.1",
			"memory=100", "$ 1 1 2026-12-14 08:00:01.25 1 360 2 97 820 760",
			"$ 2 2 2026-12-14 08:00:04.50 9 400 3 144 52 5800 7600 7700") + "\n";

	private CulwayDevice station(String data) throws Exception {
		// Port 0 makes the device pick a free TCP port.
		return CulwayDevice.start(Files.writeString(home.resolve("culway.txt"), data).toFile(), 0);
	}

	/** A devices.txt row of a culway entry for station HW1 (landing in dest/) on the stand-in. */
	private String row(String device, int port) {
		// The station id sits in column 3 and the device id in column 4; the ip and port go in
		// columns 13 and 14, and no comm port is given.
		return String.join(",", "true", "X", "HW1", device, "culway", "UTC", home.resolve("dest").toString(), "X", "X", "X", "20", "1",
				"127.0.0.1", Integer.toString(port), "X", "X", "X", "X", "X", "X", "X", "X", "X", "X", "download");
	}

	@Test
	void pollLandsTheListingClearsTheStationAndWaitsADayForTheNext() throws Exception {
		PollingHome tps = new PollingHome(home);
		Path dest = Files.createDirectories(home.resolve("dest"));
		// a file of another kind in the destination folder: its short name holds no station
		Files.writeString(dest.resolve("notes.txt"), "x");
		try (CulwayDevice device = station(DATA)) {
			File config = tps.config("", row("HW1N", device.port()));

			assertEquals(0, tps.run(config, 1));
			File[] landed = dest.toFile().listFiles((d, name) -> name.endsWith(".CRD"));
			assertEquals(1, landed.length);
			// The landed name holds the date and time, then Culway, the station id and Unknown.
			assertTrue(landed[0].getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\dh\\d\\dm\\d\\ds Culway HW1 Unknown\\.CRD"), landed[0].getName());
			List<String> lines = Files.readAllLines(landed[0].toPath());
			// Two blank lines, the CRD header, the station line, the two vehicle records
			// unchanged, and an END OF DATA line.
			assertEquals(List.of("", "", "* CULWAY CRD S2", "* SC=HW1 NB, SITE=Test site, LANES=2", "$ 1 1 2026-12-14 08:00:01.25 1 360 2 97 820 760",
					"$ 2 2 2026-12-14 08:00:04.50 9 400 3 144 52 5800 7600 7700", "** END OF DATA"), lines);
			List<String> log = tps.dayLog();
			assertTrue(log.contains("HW1N 1,1,files,1"), log.toString());
			assertTrue(log.contains("HW1N 1,1,retrieving," + landed[0].getName()), log.toString());
			assertTrue(log.stream().anyMatch(l -> l.startsWith("HW1N 1,1,retrieved," + landed[0].getName() + ":0:")), log.toString());
			assertTrue(log.contains("HW1N 1,1,completed"), log.toString());
			// No SWAP is sent, because the device id ends in N and the station reports NB.
			assertEquals(List.of("HEAD", "MLIST S2", "MNEW"), device.received());

			// the station's newest file is less than 23 hours old: nothing is due
			assertEquals(0, tps.run(config, 1));
			// The second run lists zero files and lands nothing new, and no error is collected.
			assertTrue(tps.dayLog().contains("HW1N 1,1,files,0"), tps.dayLog().toString());
			assertEquals(1, dest.toFile().listFiles((d, name) -> name.endsWith(".CRD")).length);
			assertEquals(List.of(), tps.errors);
		}
	}

	/** The station's own file is found by its whole id: another station's file with the same first three characters is not. */
	@Test
	void aStationIdOfFourCharactersFindsItsOwnNewestFileOnly() throws Exception {
		PollingHome tps = new PollingHome(home);
		Path dest = Files.createDirectories(home.resolve("dest"));
		// The file is named as if it came from station HW1, with no directory, so only its bare
		// name is written into dest.
		CulwayLoggerRawDataFile other = new CulwayLoggerRawDataFile("HW1");
		other.fileName.setDir(null);
		Files.writeString(dest.resolve(other.getName()), "x");
		try (CulwayDevice device = station(DATA)) {
			// The commas around ,HW1, make the replace hit only the station column, so the station
			// becomes HW12 while the device id stays HW1N.
			File config = tps.config("", row("HW1N", device.port()).replace(",HW1,", ",HW12,"));

			assertEquals(0, tps.run(config, 1));
			assertEquals(0, tps.run(config, 1));
			// files,1 on the first run shows the HW1 file was not taken as HW12's newest; files,0
			// on the second shows that its own freshly landed file was.
			assertEquals(List.of("HW1N 1,1,files,1", "HW1N 1,1,files,0"), tps.dayLog().stream().filter(l -> l.startsWith("HW1N 1,1,files,")).toList());
		}
	}

	@Test
	void aStationFacingTheOtherWayIsSwappedWithoutWaitingForAReply() throws Exception {
		PollingHome tps = new PollingHome(home);
		Files.createDirectories(home.resolve("dest"));
		try (CulwayDevice device = station(DATA)) {
			// the entry's device id ends in S: the station (NB) is told to SWAP, and HEAD asked again
			assertEquals(0, tps.run(tps.config("", row("HW1S", device.port())), 1));
			// SWAP is followed straight away by a second HEAD, without waiting for a reply to
			// SWAP.
			assertEquals(List.of("HEAD", "SWAP", "HEAD", "MLIST S2", "MNEW"), device.received());
			assertTrue(tps.dayLog().contains("HW1S 1,1,completed"), tps.dayLog().toString());
		}
	}

	@Test
	void aStationThatDropsTheLineInTheListingFailsTheDownloadWithWhatCame() throws Exception {
		PollingHome tps = new PollingHome(home);
		Path dest = Files.createDirectories(home.resolve("dest"));
		// the station closes its line 60 bytes into the MLIST S2 listing: the read ends there
		try (CulwayDevice device = station(DATA + "cut=60\n")) {
			assertEquals(0, tps.run(tps.config("", row("HW1N", device.port())), 1));
			// What arrived before the line dropped is kept under dest/errors, 60 bytes long,
			// matching cut=60.
			File[] kept = dest.resolve("errors").toFile().listFiles();
			assertEquals(1, kept.length);
			assertEquals(60, kept[0].length());
			assertTrue(tps.dayLog().stream().anyMatch(l -> l.startsWith("HW1N 1,1,download_failed,") && l.contains(" 60 bytes. Metrics: ")
					&& l.contains("Received 60 bytes")), tps.dayLog().toString());
			// MNEW is never sent after the listing fails.
			assertEquals(List.of("HEAD", "MLIST S2"), device.received());
		}
	}

	@Test
	void aStationThatDoesNotAnswerFailsTheConnectionAndTheRunEnds() throws Exception {
		PollingHome tps = new PollingHome(home);
		Files.createDirectories(home.resolve("dest"));
		int closedPort;
		// Binding port 0 and then closing the socket yields a port that nothing listens on.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		// The run still returns 0; the refused connection appears only as download_failed in the
		// day log.
		assertEquals(0, tps.run(tps.config("", row("HW1N", closedPort)), 1));
		assertTrue(tps.dayLog().stream().anyMatch(l -> l.startsWith("HW1N 1,1,download_failed,")), tps.dayLog().toString());
	}
}
