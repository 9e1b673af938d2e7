/*
 * Writes two tab-separated input logs into a temporary home, converts them into per-day text logs
 * and checks the converted lines. It then runs the polling system in mode 2 over those logs and
 * checks that a station report names the retrieved file. The conversion has to run before the
 * report run, because the report reads only what sits in the logs folder. The config file is
 * written just before mode 2, with a FILE connection store and screen output off.
 */
package com.caldelio.tops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.TrafficLoggerPollingSystem;

/** TOPS logs converted to the polling system's day logs, which the report (mode 2) reads. */
class LogFileConverterTest {

	@TempDir
	Path home;

	@Test
	void convertsTopsLogsToDayLogsThatTheReportReads() throws Exception {
		// Using today's date puts the converted lines into the same day file the report later
		// reads; day is that date without dashes, which is the day log's file name (2026-12-14
		// gives 20261214).
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String day = today.replace("-", "");
		Path tops = Files.createDirectories(home.resolve("tops"));
		Files.writeString(tops.resolve("tops.log"), String.join("\n",
				"Info\t" + today + " 06:00:02\tTOPS\tConnecting to Station: 1001 Site: 42 (Modem +15551234567 on COM3, attempt 1)",
				"Info\t" + today + " 06:00:33\tData Transfer\t1 files to be retrieved",
				"Info\t" + today + " 06:01:10\tData Transfer\tRetrieved File 1001_a.adr OK",
				"Error\t" + today + " 06:05:40\tTOPS\tUnable to connect to Station 1002", ""));
		// This file is dated 2020, so it checks that a line lands in the day file of its own date
		// rather than today's, and that an entry with no station comes out as TOPS with a null
		// detail.
		Files.writeString(tops.resolve("old.log"), "Info\t2020-01-02 03:04:05\tImport Server\t3 files imported. False\n");
		Path logs = Files.createDirectories(home.resolve("logs"));

		// The five converted lines are the four from tops.log and the one from old.log; the
		// trailing empty line adds none.
		assertEquals(5, new LogFileConverter().convert(tops.toFile(), logs.toFile()));

		assertEquals(List.of("06:00:02.000 1001 0,1,connecting,Modem +15551234567 on COM3, attempt 1",
				"06:00:33.000 1001 0,1,retrieving,1",
				"06:01:10.000 1001 0,1,retrieved,1001_a.adr:-1",
				"06:05:40.000 1001 0,1,error,Unable to connect to Station 1002"),
				Files.readAllLines(logs.resolve(day + ".txt")));
		assertEquals(List.of("03:04:05.000 TOPS 0,0,Import_Server,null"), Files.readAllLines(logs.resolve("20200102.txt")));

		Files.createDirectories(home.resolve("config"));
		Files.writeString(home.resolve("config/tps.cfg"), "pollingsystem.connectionstore=FILE\npollingsystem.writetoscreen=false\n");
		List<String> errors = new ArrayList<>();
		// The error handler collects each failure, so the empty-list check below shows any failure
		// instead of losing it.
		assertEquals(0, new TrafficLoggerPollingSystem().doRun(new TrafficLoggerPollingSystem.CommandLineOptions(
				new String[] {home.resolve("config/tps.cfg").toString(), "2"}), (context, th) -> errors.add(context + ": " + th)));
		assertEquals(List.of(), errors);
		// The report is named by station and day under reports/, so this is station 1001's page
		// for today.
		String page = Files.readString(home.resolve("reports/1001_" + day + ".html"));
		assertTrue(page.contains("1001_a.adr"), page);
	}
}
