/*
 * Checks EMUTCPIPConnection's request and answer against EMUUnit, which dials out to a listening
 * port instead of accepting a call. The test therefore listens on two ports, one dialled by the
 * unit and one by the connection, and joins the two accepted sockets with a pipe thread in each
 * direction. The unit's first packet is relayed by hand before the pipes start. The reply is read
 * as a Connect and compared with the unit's configuration, and the unit's own dialogue log is
 * checked for what crossed the line.
 */
package com.bravetro.emu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.bravetro.emu.polling.EMUMessage;
import com.bravetro.emu.polling.EMUTCPIPConnection;
import com.bravetro.emu.msg.Connect;
import com.wellalin.wimshot.ConnectionDetails;

import standins.EMUUnit;

/**
 * EMUTrafficLogger's connect probe, the EMUMessage it sends, over its EMUTCPIPConnection to the
 * EMU unit stand-in. The unit dials out, so the test joins its line to the polling system's.
 */
@Timeout(30)
class EMUTCPIPConnectionTest {

	@TempDir
	Path home;

	@Test
	void theProbeAsksTheUnitForItsConnectStructureAndDecodesTheAnswer() throws Exception {
		// The site and equipment numbers set here are the ones the decoded Connect must show.
		File unit = EMUInstationInitTest.unit(home, "probe", String.join("\n", "site=1001", "equipment=55501", "devicetype=0x23",
				"extended=false", "storecode=1", "lanes=1", "class.0=1 2"), "");
		// Port 0 lets the system choose free ports. Both listeners close at the end of the block.
		try (ServerSocket unitLine = new ServerSocket(0); ServerSocket loggerLine = new ServerSocket(0)) {
			// dialIn blocks until the dialogue ends, so it runs on another thread. Its returned
			// log is read after the checks.
			CompletableFuture<List<String>> dialogue = CompletableFuture.supplyAsync(() -> {
				try {
					return EMUUnit.dialIn(unitLine.getLocalPort(), unit);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			ConnectionDetails details = new ConnectionDetails();
			details.IPAddress = "127.0.0.1";
			details.port = loggerLine.getLocalPort();
			EMUTCPIPConnection conn = new EMUTCPIPConnection();
			// Called before accept: the listener's backlog holds this connection until
			// loggerLine.accept below.
			conn.connect(details);
			try (Socket u = unitLine.accept(); Socket l = loggerLine.accept()) {
				// the unit's Connect is on the line before the probe goes out: the connection looks
				// for an answer only every 2 s
				l.getOutputStream().write(u.getInputStream().readNBytes(60));
				pipe(u, l);
				pipe(l, u);

				// 500 is passed as the time limit. The reply comes back as an EMUMessage whose
				// receive field holds the decoded structure.
				EMUMessage answer = (EMUMessage) conn.sendMessage(new EMUMessage(), 500);

				Connect connect = (Connect) answer.receive;
				assertEquals(1001, connect.Site_number);
				assertEquals(55501, connect.Equipment_number);
				// The first two log entries are the 60-byte packet 4 the unit sent and the XA it
				// received.
				assertEquals(List.of("> packet 4, 60 bytes", "< XA"), dialogue.get().subList(0, 2));
			} finally {
				// Runs even when an assertion fails, before the listeners close.
				conn.disConnect();
			}
		}
	}

	/** Carries what one end sends to the other, and its hang-up. */
	private static void pipe(Socket from, Socket to) {
		Thread t = new Thread(() -> {
			try {
				// Copies until the sender closes, then half-closes the other socket so the far end
				// sees end of stream.
				from.getInputStream().transferTo(to.getOutputStream());
				to.shutdownOutput();
			} catch (Exception e) {
				// the line is gone
			}
		});
		// A daemon thread, so a pipe still blocked on a read cannot keep the JVM running.
		t.setDaemon(true);
		t.start();
	}
}
