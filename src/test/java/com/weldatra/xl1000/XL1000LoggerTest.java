/*
 * Checks the XL1000 driver against a local FTP server that serves a temp folder for the user xl.
 * With the right password, connect succeeds and a request for the files waiting fails with a
 * not-available message. Disconnect then clears the connected state. With a wrong password,
 * connect throws a connection exception that carries the server's refusal as its cause.
 */
package com.weldatra.xl1000;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;

import standins.FtpServer;

/** The XL1000 logger logs in to the unit's FTP server; listing and retrieval are not available. */
@Timeout(60)
class XL1000LoggerTest {

	@TempDir
	Path dir;

	/**
	 * Builds a polling entry for the loopback server with only the address, port, user name and
	 * password set; connect is expected to succeed with nothing else filled in.
	 */
	private static TrafficLoggerPollingEntry entry(int port, String password) {
		TrafficLoggerPollingEntry entry = new TrafficLoggerPollingEntry();
		entry.getConnectionDetails().IPAddress = "127.0.0.1";
		entry.getConnectionDetails().port = port;
		entry.getConnectionDetails().userName = "xl";
		entry.getConnectionDetails().password = password;
		return entry;
	}

	@Test
	void theLoggerLogsInAndAnswersAListingWithNotAvailableAndAWrongPasswordIsRefused() throws Exception {
		// Port 0 lets the server pick a free port, which getPort reads back; the finally block
		// stops the server even when an assertion fails.
		FtpServer ftp = FtpServer.start(0, dir.toFile(), "xl", "secret");
		try {
			XL1000Logger logger = new XL1000Logger();
			assertFalse(logger.connected());
			logger.connect(entry(ftp.getPort(), "secret"));
			assertTrue(logger.connected());
			assertEquals("Function not available: getDataFilesWaiting", assertThrows(Exception.class, () -> logger.getDataFilesWaiting(false)).getMessage());
			logger.disconnect();
			assertFalse(logger.connected());

			TrafficLoggerConnectionException refused = assertThrows(TrafficLoggerConnectionException.class, () -> new XL1000Logger().connect(entry(ftp.getPort(), "wrong")));
			// The cause carries the FTP reply, and 530 is the standard not-logged-in reply code;
			// the message is passed along so that a failure shows what the server said.
			assertTrue(refused.getCause().getMessage().startsWith("530"), refused.getCause().getMessage());
		}
		finally {
			ftp.stop();
		}
	}
}
