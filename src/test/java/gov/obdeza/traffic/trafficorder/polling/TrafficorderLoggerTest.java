/*
 * Runs three polling rows through PollingHome against a local trafficorder unit listening on an
 * ephemeral port. It then checks both the day log and the unit's own output: a ping succeeds, a
 * download fails inside the driver, and a ping to a closed port fails without reaching the unit.
 */
package gov.obdeza.traffic.trafficorder.polling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.PollingHome;

import standins.TrafficorderDevice;

/** The trafficorder driver polled (ping and download) against the unit's stand-in. */
@Timeout(60)
class TrafficorderLoggerTest {

	@TempDir
	Path dir;

	@Test
	void aPingConnectsAndADownloadEndsInTheDriversOwnAnswer() throws Exception {
		int closedPort;
		// Binding port 0 and closing at once leaves a port that nothing listens on, so the TO3
		// ping is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		try (ServerSocket unit = TrafficorderDevice.start(0, new PrintStream(seen, true))) {
			PollingHome home = new PollingHome(dir);
			int port = unit.getLocalPort();

			// run returns 0 although two rows fail, so the outcomes are read from the day log.
			assertEquals(0, home.run(home.config("", PollingHome.row("TO1", "trafficorder", "X", "S/N", port, "X", "X", "X", "ping"),
					PollingHome.row("TO2", "trafficorder", "X", "S/N", port, "X", "X", "X", "download"),
					PollingHome.row("TO3", "trafficorder", "X", "S/N", closedPort, "X", "X", "X", "ping")), 1));

			List<String> log = home.dayLog();
			assertTrue(log.contains("TO1 1,1,pinging,successful") && log.contains("TO1 1,1,completed"), log.toString());
			// The download stops on the driver's own check before any request is sent, which the
			// unit's output confirms below.
			assertTrue(log.contains("TO2 2,1,download_failed,Function not available: getDataFilesWaiting"), log.toString());
			assertTrue(log.contains("TO3 3,1,pinging,failed"), log.toString());
			// Two connections, each closed, and nothing sent.
			for (long end = System.currentTimeMillis() + 5000; seen.toString().split("closed").length < 3 && System.currentTimeMillis() < end;)
				Thread.sleep(20);
			String unitSaw = seen.toString();
			// Only TO1 and TO2 reach the unit. split yields one more piece than there are matches,
			// hence the minus one.
			assertEquals(2, unitSaw.split("trafficorder: connected").length - 1, unitSaw);
			assertEquals(2, unitSaw.split("trafficorder: closed").length - 1, unitSaw);
			assertFalse(unitSaw.contains("received"), unitSaw);
		}
	}
}
