/*
 * Drives a running EMUInstation through its own methods rather than the command line: it starts
 * run on a thread, waits for the listening line, lets an extended EMUUnit dial in, then checks
 * port state and logs, stops and restarts the port, queries and converts the saved message files,
 * deletes them, and finally stops the instation. Config and unit come from EMUInstationInitTest's
 * helpers.
 */
package com.bravetro.emu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import geocounts.formats.io.RawTrafficDataFileTXTDecoder;
import standins.EMUUnit;

/** The EMUInstation's own API, on a running instation that one unit of the stand-in dialled. */
@Timeout(60)
class EMUInstationApiTest {

	@TempDir
	Path home;

	@Test
	void portsAreStoppedStartedAndReportedAndTheMessageFilesQueriedConvertedAndDeleted() throws Exception {
		int port = EMUInstationInitTest.freePort();
		File config = EMUInstationInitTest.config(home, port);
		ByteArrayOutputStream debug = new ByteArrayOutputStream();
		// Autoflush, so the listening line shows up in debug as soon as it is printed.
		EMUInstation instation = new EMUInstation(new PrintStream(debug, true));
		Thread running = new Thread(() -> {
			try {
				instation.run(config);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		running.start();
		// Spins until the port listens; the class's 60 s timeout bounds it.
		while (!debug.toString().contains("Started listening to " + port))
			Thread.sleep(20);
		EMUUnit.dialIn(port, EMUInstationInitTest.extendedUnit(home));

		EMUInstationPortStateData state = instation.getCurrentState().getPortState(port);
		assertTrue(state.running);
		assertEquals(1, state.numberOfConnections());
		StringWriter log = new StringWriter();
		instation.printPortLogFile(port, new PrintWriter(log, true));
		assertTrue(log.toString().contains("127.0.0.1"), log.toString());

		instation.killPort(port);
		while (instation.getCurrentState().getPortState(port).running)
			Thread.sleep(20);
		// Binding and closing the port proves the killed listener let it go before startPort.
		new ServerSocket(port).close();
		instation.startPort(port);
		// A connection succeeds only once the restarted listener is accepting.
		new Socket("127.0.0.1", port).close();
		assertTrue(instation.getCurrentState().getPortState(port).running);

		EMUInstationMessageFileQueries files = instation.getMessageFiles();
		Map<String, Long> ips = files.getIPs(port);
		assertEquals(List.of("127.0.0.1"), List.copyOf(ips.keySet()));
		long session = files.getIPSessionIDs(port, "127.0.0.1", true).get(0);
		assertEquals("TEST1", files.getSessionData(port, "127.0.0.1", session).getStationNumber());

		Path gc = Files.createDirectories(home.resolve("daily"));
		new ConvertConversationToGCFormat(home.resolve("messages/127.0.0.1").toFile()).convertToGCDailyFiles("127.0.0.1", gc.toFile(), (File) null);
		// The extended unit's vehicles are dated yesterday in UTC, so that day's file is read.
		String day = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString().replace("-", "") + "0000";
		assertEquals(3, RawTrafficDataFileTXTDecoder.loadFromFile(gc.resolve("TEST1_" + day + "_0.TXT").toFile(), true).numberOfObservations());

		// The extended unit's dialogue left nine message files, numbered 1 to 9 after the session
		// ID.
		assertEquals(9, files.deleteMessages(port, "127.0.0.1"));
		assertEquals(0, home.resolve("messages/127.0.0.1").toFile().list().length);

		instation.stop();
		// The interrupt spares the wait in run's poll before it sees the stop.
		running.interrupt();
		running.join(10000);
		assertFalse(running.isAlive());
		assertTrue(Files.readString(home.resolve("kill")).startsWith("42 Stopped at"));
	}
}
