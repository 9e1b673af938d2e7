/*
 * Drives the gammant driver against a GammaNTDevice that answers from a key=value data file,
 * through a PollingHome in a temporary home. Each test writes a devices.txt row built by row(),
 * runs a polling mode or the console, and checks both what was logged or printed and the exact
 * requests the device received, in order. The serial test needs socat for a pty pair and a system
 * property naming the port for the serial library; it clears that property in finally so later
 * tests see no stray port. The 90 s limit covers the fixed poll waits of the TCP engine.
 */
package com.cyraren.gammant.polling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.PollingHome;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfig;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfigFileReader;
import com.wellalin.pollingsystem.db.LoggerPriorityEnum;

import standins.GammaNTDevice;

/**
 * The gammant driver against the Gamma NT stand-in: each request over TCP waits one 2 s poll of
 * the TCP engine; a serial line is closed with the engine's 10 s pause.
 */
@Timeout(90)
class GammaNTPollingTest {

	@TempDir
	Path home;

	/**
	 * Serial, firmware, battery and memory feed the info and status checks; the three note fields
	 * are what the remote command overwrites.
	 */
	static final String DATA = String.join("\n", "serial=NT00000042", "firmware=GAMMA NT V9.87", "battery=11.9", "memory=1024",
			"note1=First note", "note2=", "note3=Third") + "\n";

	private GammaNTDevice device() throws Exception {
		// Port 0 makes the device pick a free TCP port, which is read back through device.port().
		return GammaNTDevice.start(Files.writeString(home.resolve("gammant.txt"), DATA).toFile(), 0);
	}

	/**
	 * Fixed-position devices.txt row: enabled flag, station and device id both set to the device
	 * name, driver gammant, UTC, destination dest/, then ip and port in columns 13 and 14, comm
	 * port in column 21 and 9600 baud; X fills the unused columns.
	 */
	private String row(String device, String ip, String port, String commPort) {
		return String.join(",", "true", "X", device, device, "gammant", "UTC", home.resolve("dest").toString(), "X", "X", "X", "20", "1",
				ip, port, "X", "X", "X", "X", "X", "X", commPort, "9600", "X", "X", "download");
	}

	/** The status records written by mode 8 (logs/<millis>.txt). */
	private String statusLog() throws Exception {
		// Every file named by 13 digits (a millisecond timestamp) is concatenated, so the check
		// sees all status records and not only the newest.
		String result = "";
		for (File f : home.resolve("logs").toFile().listFiles((d, name) -> name.matches("\\d{13}\\.txt")))
			result += Files.readString(f.toPath());
		return result;
	}

	@Test
	void aPollIsRefusedByTheDriverAndTheStatusRunLogsTheCounter() throws Exception {
		PollingHome tps = new PollingHome(home);
		try (GammaNTDevice device = device()) {
			File config = tps.config("", row("NT1", "127.0.0.1", Integer.toString(device.port()), "X"));

			// Mode 1 is the download poll; the refusal is logged as download_failed and the device
			// receives nothing, so the driver refuses before sending any request.
			assertEquals(0, tps.run(config, 1));
			assertTrue(tps.dayLog().contains("NT1 1,1,download_failed,Function not available: getDataFilesWaiting"), tps.dayLog().toString());
			assertEquals(List.of(), device.received());

			// Mode 8 is the status run; it completes and writes one record of five comma-separated
			// fields.
			assertEquals(0, tps.run(config, 8));
			assertTrue(tps.dayLog().contains("NT1 1,1,completed"), tps.dayLog().toString());
			// station id (the driver has none), the counter's clock (UTC), firmware, free memory, battery
			assertTrue(statusLog().matches("null,\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ,GAMMA NT V9\\.87,1024,11\\.9\n"), statusLog());
			// The first 10 characters of an ISO instant are the UTC date (for example 2026-03-01),
			// so the counter's clock in the record must read today in UTC.
			String now = java.time.Instant.now().toString().substring(0, 10);
			assertTrue(statusLog().contains("," + now + "T"), statusLog());
			assertEquals(List.of("...Z", "...V", "...Z", "...Z", "...Z"), device.received());
		}
	}

	@Test
	void theConsoleSetsTheClockShowsTheStatusAndWritesTheNotes() throws Exception {
		try (GammaNTDevice device = device()) {
			// said[i] is what was printed after the prompt for lines[i-1]: said[1] answers cd NT1,
			// said[3] answers info, and said[7] answers dir.
			String said[] = console(row("NT1", "127.0.0.1", Integer.toString(device.port()), "X"), "cd NT1", "settime 2026/03/01 08:30:00", "info",
					"remote North Tubes Checked", "setunits metric", "cd NT9", "dir", "exit");
			assertTrue(said[1].contains("NT1:Connection successful"), said[1]);
			// the month is sent as it is written, and read back in the same month
			assertEquals("...T26/03/01 08:30:00", device.received().get(0));
			// The last seconds digit is left open because the clock runs on between settime and
			// info.
			assertTrue(said[3].matches("(?s).*NT1:Logger time: 2026/03/01 08:30:0\\d\\.000.*"), said[3]);
			// The free memory of 1024 is printed with a grouping comma.
			assertTrue(said[3].contains("NT1:Firmware version: GAMMA NT V9.87") && said[3].contains("NT1:Serial number: NT00000042")
					&& said[3].contains("NT1:Memory free: 1,024") && said[3].contains("NT1:Battery voltage: 11.9"), said[3]);
			// the notes are written, then read back from the counter's setup record
			assertTrue(said[4].contains("NT1:1= North 2= Tubes 3= Checked"), said[4]);
			// Indexes 6 to 9 skip the earlier settime and info requests and pick the three note
			// writes, one per word, followed by the read of the setup record.
			assertEquals(List.of("...PCD1North", "...PCD2Tubes", "...PCD3Checked", "...R"), device.received().subList(6, 10));
			assertTrue(said[5].contains("Function not available: setEngineeringUnits"), said[5]);
			// NT9 has no row in devices.txt, so cd is refused; dir then reports
			// getDataFilesWaiting as unavailable, the same refusal as in the mode 1 poll.
			assertTrue(said[6].contains("Entry not registered: NT9"), said[6]);
			assertTrue(said[7].contains("Function not available: getDataFilesWaiting"), said[7]);
		}
	}

	@Test
	void overASerialLineEachReplyEndsAtItsLineEndAndAFieldThatFailsIsLeftOut() throws Exception {
		// assumeTrue skips the test instead of failing it when socat is not on the PATH.
		assumeTrue(onPath("socat"), "socat is not installed: the serial line is not tested");
		// the serial library locks a port by its file name, machine-wide
		Path port = home.resolve("ttyI25a" + ProcessHandle.current().pid()), deviceEnd = home.resolve("ttyI25b" + ProcessHandle.current().pid());
		// socat links two raw ptys with echo off; port is the driver's end and deviceEnd is the
		// device's end.
		Process pair = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + deviceEnd).start();
		try {
			// Waits up to 10 s for socat to create both links; on timeout it falls through, so the
			// later steps fail instead of hanging.
			for (long end = System.currentTimeMillis() + 10000; !(Files.exists(port) && Files.exists(deviceEnd)) && System.currentTimeMillis() < end;)
				Thread.sleep(20);
			// Names the pty so the serial library will enumerate it, since a link in a temporary
			// folder is not among the usual port names.
			System.setProperty("gnu.io.rxtx.SerialPorts", port.toString());
			waitForPort(port);
			// a memory field that is no number: the status goes without it
			String data = DATA.replace("memory=1024", "memory=64k");
			try (GammaNTDevice device = GammaNTDevice.startSerial(Files.writeString(home.resolve("gammant.txt"), data).toFile(), deviceEnd.toString())) {
				// With ip and port set to X and only a comm port given, the driver has to go over
				// the serial line; said[2] answers info, said[3] and said[4] answer the two remote
				// commands.
				String[] said = console(row("NT2", "X", "X", port.toString()), "cd NT2", "info", "remote A B C", "remote Only", "exit");
				assertTrue(said[2].contains("NT2:Serial number: NT00000042") && said[2].contains("NT2:Battery voltage: 11.9"), said[2]);
				assertFalse(said[2].contains("Memory free"), said[2]);
				assertTrue(said[3].contains("NT2:1= A 2= B 3= C"), said[3]);
				// one word: the first note is written before the second is missed
				assertTrue(said[4].contains("Missing argument"), said[4]);
				// The last request received is the first note, so that note was sent before the
				// missing second argument was reported.
				assertEquals("...PCD1Only", device.received().get(device.received().size() - 1));
			}
		} finally {
			// Cleared even when an assertion fails, because the property is JVM-wide and would
			// steer the serial lookups of later tests.
			System.clearProperty("gnu.io.rxtx.SerialPorts");
			pair.destroy();
		}
	}

	/**
	 * Looks for an executable file of that name in each PATH directory; an unset PATH is read as
	 * empty.
	 */
	static boolean onPath(String program) {
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
			if (new File(dir, program).canExecute())
				return true;
		return false;
	}

	/** A new pty may fail the serial library's first look. */
	static void waitForPort(Path port) throws InterruptedException {
		// Retries every 50 ms for up to 10 s and returns on the first non-null identifier; on
		// timeout it returns silently and leaves the failure to the console run.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			try {
				if (dorrolia.WrapperFactory.getPortIdentifier(port.toString()) != null)
					return;
			} catch (Exception e) {
				// not yet
			}
		}
	}

	/** Runs the console (mode 3) on the lines; returns what it printed after each prompt. */
	private String[] console(String row, String... lines) throws Exception {
		// Writes devices.txt with the single row, then reads the whole configuration at normal
		// priority for the console.
		File cfg = new PollingHome(home).config("", row);
		TrafficLoggerPollingSystemConfig config = new TrafficLoggerPollingSystemConfigFileReader().read(home.toFile(), cfg, LoggerPriorityEnum.normal);
		return PollingHome.console(config, lines);
	}
}
