/*
 * Runs one polling pass through PollingHome against a HestiaDevice server that serves the vehicles
 * in a text file, then checks what the hestia driver produced. The config row gives the driver
 * name, time zone, loopback address, port and download action. run with mode 1 must return 0,
 * after which the test reads the day log and the files landed under temp/ST000007/DATA. One test
 * expects a statistics file for the single missing day plus a MEM file holding every vehicle. The
 * other expects a refused connection to be logged as a failed download, with nothing created under
 * temp.
 */
package com.welrivex.hestia.polling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.PollingHome;

import standins.HestiaDevice;

/** The hestia driver polled by the polling system (mode 1) from the Hestia stand-in over TCP. */
@Timeout(60)
class HestiaPollingLoggerTest {

	/** Three vehicles: two on the file's last day (yesterday for the stand-in), lane 1 at 6 h; one the day before. */
	static final String DATA = "id=007\nlanes=2\n"
			+ "1,1,3,10,2026,6,10,0,0,1,2,2,13,450,90,260,0,0,0,0,0,0,0,0,0,0,7,6,0,0,0,0,0,0,0,0,0,0\n"
			+ "1,1,3,11,2026,6,20,5,50,2,5,9,355,1650,80,360,130,620,120,0,0,0,0,0,0,0,58,80,78,70,69,0,0,0,0,0,0,0\n"
			+ "1,1,3,11,2026,6,40,0,0,3,3,5,202,1000,70,410,130,0,0,0,0,0,0,0,0,0,55,75,72,0,0,0,0,0,0,0,0,0\n";

	@TempDir
	Path home;

	/**
	 * The id fills two columns, and the port is the only value that changes from test to test.
	 */
	static String row(String id, int port) {
		return String.join(",", "true", "X", id, id, "hestia", "UTC", "X", "X", "X", "X", "20", "1", "127.0.0.1",
				Integer.toString(port), "X", "X", "X", "X", "X", "X", "X", "X", "X", "X", "download");
	}

	/** The STAT file name of the day before the given date, as the driver lands it. */
	static String statName(LocalDate named, String station) {
		// For example, a date with month 3 and day 9 and station 007 gives F1210309.007.
		return "F121" + named.format(DateTimeFormatter.ofPattern("MMdd")) + "." + station;
	}

	@Test
	void aPollLandsTheMemoryAndTheMissingDayOfStatistics() throws Exception {
		File data = Files.writeString(home.resolve("hestia.txt"), DATA).toFile();
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		Path station = Files.createDirectories(home.resolve("temp/ST000007/DATA"));
		// the statistics of the last 14 days but yesterday are there already
		for (int k = 1; k <= 13; k++)
			Files.writeString(station.resolve(statName(today.minusDays(k), "007")), "landed before");
		PollingHome tps = new PollingHome(home);
		try (ServerSocket device = HestiaDevice.start(data, 0, false)) {
			// tps.errors is the assertion message, so a failed run shows what went wrong.
			assertEquals(0, tps.run(tps.config("", row("7", device.getLocalPort())), 1), tps.errors.toString());
		}

		List<String> log = tps.dayLog();
		assertTrue(log.contains("7 1,1,files,2"), log.toString());
		// the last field is the seconds the download took, 0 or 2 as the reply beats the first read or not
		assertTrue(log.stream().anyMatch(l -> l.matches("7 1,1,retrieved," + statName(today, "007") + ":17046:17046:\\d+")), log.toString());
		assertTrue(log.contains("7 1,1,completed"), log.toString());

		String stat = Files.readString(station.resolve(statName(today, "007")), StandardCharsets.US_ASCII);
		assertEquals(17046, stat.length());
		// The file named for today holds yesterday's statistics, as its header line shows.
		assertTrue(stat.startsWith("F121 " + today.minusDays(1) + " STATION 007\r\n"), stat.substring(0, 40));
		// lane 1 at 6 h yesterday: 2 vehicles at 80 and 70 km/h, 35.5 + 20.2 t, one of class 5, one of class 9
		assertTrue(stat.contains("\r\n06,1,2,75.0,55.7,0,0,0,0,1,0,0,0,1,0,0,0,0\r\n06,2,0,"), stat);

		// Matching only the 07.MEM ending finds the memory file whatever hour the run happened in.
		File[] mem = station.toFile().listFiles((dir, name) -> name.endsWith("07.MEM"));
		assertEquals(1, mem.length);
		List<String> vehicles = Files.readAllLines(mem[0].toPath());
		LocalDate yesterday = today.minusDays(1), before = today.minusDays(2);
		// The records come back with their dates moved so that the file's last day is yesterday
		// and the earlier day is the day before. Every other field is unchanged.
		assertEquals(List.of(
				"1,1," + before.getMonthValue() + "," + before.getDayOfMonth() + "," + before.getYear() + ",6,10,0,0,1,2,2,13,450,90,260,0,0,0,0,0,0,0,0,0,0,7,6,0,0,0,0,0,0,0,0,0,0",
				"1,1," + yesterday.getMonthValue() + "," + yesterday.getDayOfMonth() + "," + yesterday.getYear() + ",6,20,5,50,2,5,9,355,1650,80,360,130,620,120,0,0,0,0,0,0,0,58,80,78,70,69,0,0,0,0,0,0,0",
				"1,1," + yesterday.getMonthValue() + "," + yesterday.getDayOfMonth() + "," + yesterday.getYear() + ",6,40,0,0,3,3,5,202,1000,70,410,130,0,0,0,0,0,0,0,0,0,55,75,72,0,0,0,0,0,0,0,0,0"), vehicles);
		// YYMMDDHH, then the device id on two digits
		assertTrue(mem[0].getName().matches(today.format(DateTimeFormatter.ofPattern("yyMMdd")) + "\\d\\d07\\.MEM"), mem[0].getName());
	}

	@Test
	void aStationThatDoesNotAnswerFailsItsPollAndTheRunGoesOn() throws Exception {
		int closed;
		// Opening and then closing a server socket leaves a port with no listener, so the driver's
		// connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		PollingHome tps = new PollingHome(home);
		assertEquals(0, tps.run(tps.config("", row("7", closed)), 1), tps.errors.toString());
		List<String> log = tps.dayLog();
		assertTrue(log.stream().anyMatch(l -> l.startsWith("7 1,1,download_failed,")), log.toString());
		// temp is either absent, when list gives null, or empty, so a failed poll leaves no
		// station folder behind.
		assertEquals(List.of(), List.of(home.resolve("temp").toFile().list() == null ? new String[0] : home.resolve("temp").toFile().list()));
	}
}
