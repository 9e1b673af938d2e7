/*
 * Opens a loopback socket whose accepting thread sends the start of a login prompt and then closes
 * the connection, to check that SierraWirelessModem's reset fails fast with an EOFException rather
 * than waiting.
 */
package com.peldavia.sierrawireless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.wellalin.wimshot.ConnectionDetails;

/** The modem's login dialogue; the reset through the polling system is in TPSPollingDBTest. */
class SierraWirelessModemTest {

	@Test
	@Timeout(10)
	void aModemThatHangsUpDuringTheLoginEndsTheReset() throws Exception {
		// Port 0 takes any free port; a backlog of 1 suffices for the single connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread hangUp = new Thread(() -> {
				try (Socket s = server.accept()) {
					// Only part of a login prompt arrives before try-with-resources closes the
					// socket.
					s.getOutputStream().write("\r\nlog".getBytes());
				}
				catch (Exception e) {
					// the reset then fails on its own
				}
			});
			hangUp.start();
			ConnectionDetails.ModemDetails details = new ConnectionDetails.ModemDetails();
			details.address = "127.0.0.1";
			details.port = server.getLocalPort();
			details.username = "user";
			details.password = "secret";
			SierraWirelessModem modem = new SierraWirelessModem();
			// The connection is made first; reset then reads the login dialogue through it.
			modem.doConnect(details);

			// The 10-second timeout also fails the test if reset waits for the prompt instead of
			// seeing the hang-up.
			EOFException e = assertThrows(EOFException.class, modem::reset);
			assertEquals("Connection closed by the modem", e.getMessage());
		}
	}
}
