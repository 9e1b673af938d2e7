/*
 * Writes a day log into a temporary folder and reads it with WelcomeLog in two ways: as call
 * objects and as a stream of polling events. init takes the file, and the first event's expected
 * time shows that the date comes from the file name. load groups the lines into calls, each opened
 * by a timed "Call of site" line and closed by a timed "Disconnection" line. toEvents and readAll
 * turn those calls into events. The tests check which action each line maps to, the call and
 * device ids that events carry, and the time each event gets.
 */
package com.welrivex.hestia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.LogFileReaderListener;
import com.wellalin.pollingsystem.PollingLogFileEvent;
import com.wellalin.traffic.common.TimeUtils;

/** A Welcome service day log read as a polling log: the calls' events, the call start first. */
class WelcomeLogTest {

	@TempDir
	Path dir;

	@Test
	void aCallGivesItsStartThenItsEntriesAndTheFilesCompleted() throws Exception {
		File day = dir.resolve("20261214.log").toFile();
		Files.writeString(day.toPath(), String.join("\n",
				"(06:00:00) Call of site : 1001",
				"Connection established",
				"Acquisition of site 1001",
				"Site number 1001: successful acquisition",
				"(06:02:30) Disconnection from site 1001", ""));
		WelcomeLog reader = new WelcomeLog();
		reader.init(day);

		List<WelcomeLog.WelcomeSiteCallEvent> calls = new ArrayList<>();
		// load fills the list with one WelcomeSiteCallEvent per call; only the first call is used
		// here.
		reader.load(calls);
		List<PollingLogFileEvent> events = new ArrayList<>();
		calls.get(0).toEvents(events);
		// Each event's device id is the call's site number. The call-start event has an empty
		// action id, which is why two spaces follow its id.
		assertEquals(List.of("1001  Call of site : 1001", "1001 files Connection established", "1001 retrieving Acquisition of site 1001",
				"1001 retrieved Site number 1001: successful acquisition", "1001 completed Disconnection from site 1001"),
				events.stream().map(e -> e.getDeviceID() + " " + e.actionId + " " + e.otherInfo).collect(Collectors.toList()));
		// The month argument is 11 for the twelfth month named in the file, matching a zero-based
		// month as in Calendar.
		long start = TimeUtils.newCalendar(2026, 11, 14, 6, 0, 0, 0).getTimeInMillis();
		assertEquals(start, events.get(0).getTime());

		List<String> read = new ArrayList<>();
		reader.readAll(new LogFileReaderListener() {
			public int getBatchID() { return 0; }
			// Times are printed as whole seconds after the call start. Untimed lines show 0, so
			// they take the time of the timed line before them.
			public void eventRead(PollingLogFileEvent ev) { read.add(ev.callId + " " + ev.actionId + " " + ev.otherInfo + " " + (ev.getTime() - start) / 1000); }
			public void close() { }
		});
		// readAll renames the actions: the call start becomes connecting, and the connection and
		// acquisition lines get their own ids. The disconnection ends as completed with otherInfo
		// 1 at 150 s, the gap between the two timed lines.
		assertEquals(List.of("1 connecting Call of site : 1001 0", "1 Connection_Established Connection established 0",
				"1 AcquisitionStart Acquisition of site 1001 0", "1 retrieved Site number 1001: successful acquisition 0", "1 completed 1 150"), read);
	}

	@Test
	void eachEventOfTheDayLogCarriesItsCallsSite() throws Exception {
		File day = dir.resolve("20261214.log").toFile();
		Files.writeString(day.toPath(), String.join("\n", "(06:00:00) Call of site : 1001", "Connection established",
				"Site number 1001: successful acquisition", "(06:02:30) Disconnection from site 1001",
				"(07:10:00) Call of site : 2002", "No carrier", "Connection failed", "(07:10:40) Disconnection from site 2002", ""));
		WelcomeLog reader = new WelcomeLog();
		reader.init(day);
		List<String> read = new ArrayList<>();
		reader.readAll(new LogFileReaderListener() {
			public int getBatchID() { return 0; }
			public void eventRead(PollingLogFileEvent ev) { read.add(ev.getDeviceID() + " " + ev.callId + " " + ev.actionId); }
			public void close() { }
		});
		// Calls are numbered in file order, so the second site's events carry call id 2. Both of
		// its untimed failure lines map to error.
		assertEquals(List.of("1001 1 connecting", "1001 1 Connection_Established", "1001 1 retrieved", "1001 1 completed",
				"2002 2 connecting", "2002 2 error", "2002 2 error"), read);
	}
}
