/*
 * Opens a loopback server socket on a free port, connects HestiaLogger to it, then makes the
 * server reset the accepted connection. The test checks that the logger's reader thread ends and
 * has reported exactly one error through doFilterOther. The reader is found by its name among
 * threads that did not exist before connect, so connect must have started it before the lookup
 * runs.
 */
package com.welrivex.hestia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.wimshot.ConnectionDetails;

/** WIMShot's Hestia TCP reader, connected as HestiaMonitoringDevice connects it. */
@Timeout(30)
class HestiaLoggerTest {

	@Test
	void aStationThatResetsItsLineEndsTheReaderWithOneError() throws Exception {
		List<Object> errors = new CopyOnWriteArrayList<>();
		HestiaLogger logger = new HestiaLogger();
		try (ServerSocket station = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ConnectionDetails conn = new ConnectionDetails();
			conn.IPAddress = "127.0.0.1";
			conn.port = station.getLocalPort();
			// The snapshot is taken before connect so that a thread of the same name left by
			// another test is not mistaken for this reader.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			logger.connect(conn, new VehicleFilter() {
				public boolean doFilter(Vehicle veh) { return true; }
				public boolean doFilterOther(Object obj) { return errors.add(obj); }
			}, true);
			Thread reader = Thread.getAllStackTraces().keySet().stream()
					.filter(t -> !before.contains(t) && t.getName().equals("ECM Hestia Logger")).findFirst().get();
			try (Socket line = station.accept()) {
				// A zero linger time makes close send a reset instead of an orderly end of stream.
				line.setSoLinger(true, 0); // the close resets the line
			}
			reader.join(5000);
			assertFalse(reader.isAlive());
			// The reset must be reported once, and the thread must then exit rather than keep
			// reporting.
			assertEquals(1, errors.size(), errors.toString());
		} finally {
			logger.close();
		}
	}
}
