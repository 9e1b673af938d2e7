/*
 * Drives the rr3 driver through a socat pseudo-terminal pair with RR3Device answering on the far
 * end: a poll run (mode 1) and a status run (mode 8) of the polling system, the interactive
 * console, and the property-driven activation call. Each test reads counter.txt, written in setup,
 * and checks its landed bytes against the same DiamondCounterData. The polling system finds the
 * port only through the gnu.io.rxtx.SerialPorts property, so setup sets it and teardown clears it.
 * The last test feeds canned reply bytes straight into RR3MessageEndCondition to check error texts
 * and the end-of-transfer rule.
 */
package com.oblario.rr3.polling;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.PollingHome;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystem;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfig;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfigFileReader;
import com.wellalin.pollingsystem.db.LoggerPriorityEnum;

import standins.DiamondCounterData;
import standins.RR3Device;

/**
 * The rr3 driver and its activation call against the RR3 stand-in on a socat pty pair. Each
 * disconnect of the serial port waits 10 s.
 */
@Timeout(90)
class RR3PollingLoggerTest {

	@TempDir
	Path home;
	private Process pair;
	private Path port;
	private DiamondCounterData counter;

	/** Three files: the first retrieved, the second and third (over 1K, two blocks) new. */
	@BeforeEach
	void startCounter() throws Exception {
		// Tests are skipped, not failed, when no executable socat is found on any PATH entry.
		boolean socat = false;
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
			socat |= new File(dir, "socat").canExecute();
		assumeTrue(socat, "socat is not installed: the RR3 driver is not tested");

		// Lane counts follow from this data: the lane-0 total of 101 checked later is the first
		// file's one vehicle plus the 100 even-indexed vehicles of the third file.
		List<String> lines = new ArrayList<>(List.of("serial=RR3-77", "site=SITE77", "info1=North", "info2=Tubes", "user=ops", "inputs=2",
				"collecting=true", "battery=87", "temperature=1850", "file=2024-05-01 00:00,2024-05-02 00:00,retrieved", "vehicle=2024-05-01 10:00:00,0",
				"file=2024-05-02 00:00,2024-05-03 00:00,new", "vehicle=2024-05-02 08:00:00,1", "file=2024-05-03 00:00,2024-05-04 00:00,new"));
		// 200 vehicle lines make the third file larger than one 1K block; minutes run 00:00 to
		// 03:19 and lanes alternate 0,1.
		for (int i = 0; i < 200; i++)
			lines.add(String.format("vehicle=2024-05-03 %02d:%02d:00,%d", i / 60, i % 60, i % 2));
		Path data = Files.write(home.resolve("counter.txt"), lines);
		// Loaded after the file is written so the tests compare against the very bytes the device
		// serves.
		counter = DiamondCounterData.load(data.toFile());

		// the serial library locks a port by its file name (/var/lock/LCK..<name>), machine-wide
		port = home.resolve("ttyI19a" + ProcessHandle.current().pid());
		// The device's end also carries the process id, so two runs on one machine never share a
		// link name.
		Path deviceEnd = home.resolve("ttyI19b" + ProcessHandle.current().pid());
		pair = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + deviceEnd).start();
		// socat creates its links on its own schedule; the loop waits up to 10 s for both, and the
		// tests fail later on a missing port if they never appear.
		for (long end = System.currentTimeMillis() + 10000; !(Files.exists(port) && Files.exists(deviceEnd)) && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// Started only once both links exist, because it opens its end at once.
		RR3Device.start(deviceEnd.toFile(), data.toFile());
		// RXTX lists only the ports named in this property, which lets it see a pty link outside
		// /dev.
		System.setProperty("gnu.io.rxtx.SerialPorts", port.toString());
	}

	@AfterEach
	void stopCounter() {
		// Cleared so the next test, which names another port, does not inherit this one.
		System.clearProperty("gnu.io.rxtx.SerialPorts");
		// Destroying socat closes both pty ends; pair stays null when the test was skipped before
		// it started.
		if (pair != null)
			pair.destroy();
	}

	/**
	 * Writes one devices row for station SITE77, serial RR3-77, driver rr3, on the pty at 9600
	 * baud, after a heading line the reader skips.
	 */
	private Path config() throws Exception {
		Files.createDirectories(home.resolve("config"));
		Files.writeString(home.resolve("config/devices.txt"), "heading\n" + String.join(",", "true", "X", "SITE77", "RR3-77", "rr3", "X", "X", "S/N", "X", "X",
				"5", "1", "X", "X", "X", "X", "X", "X", "X", "X", port.toString(), "9600", "X", "X", "download") + "\n");
		// FILE keeps the connection store in files under the temporary home, and screen output is
		// off.
		return Files.writeString(home.resolve("config/tps.cfg"), "pollingsystem.connectionstore=FILE\npollingsystem.writetoscreen=false\n");
	}

	/**
	 * mode is the second command-line argument: 1 polls, 8 fetches status.
	 */
	private int run(Path cfg, int mode) {
		// Any error the run reports becomes an AssertionError, so a run that logs a failure fails
		// the test even when it returns 0.
		return new TrafficLoggerPollingSystem().doRun(new TrafficLoggerPollingSystem.CommandLineOptions(new String[] {cfg.toString(), Integer.toString(mode)}),
				(context, th) -> { throw new AssertionError(context, th); });
	}

	@Test
	void aPollLandsTheNewFilesAndAStatusRunLogsTheCounter() throws Exception {
		Path cfg = config();

		assertEquals(0, run(cfg, 1));
		// The first file is marked retrieved, so only the second and third land.
		File[] landed = home.resolve("temp/SITE77").toFile().listFiles();
		assertEquals(2, landed.length);
		for (File f : landed) {
			// Picks the expected source by the start date in the landed name: index 1 for the
			// 05-02 file, otherwise index 2 for 05-03.
			byte[] sent = counter.files.get(f.getName().contains("(Start 24-05-02 at 0000)") ? 1 : 2).bytes();
			byte[] got = Files.readAllBytes(f.toPath());
			assertTrue(f.getName().matches("\\d\\d-\\d\\d-\\d\\d SITE77 \\(Start 24-05-0[23] at 0000\\)\\.BIN"), f.getName());
			// a file shorter than a 1K block lands as the whole block, its tail padded
			assertArrayEquals(sent, Arrays.copyOf(got, sent.length));
			// Only a file under 1024 bytes is padded; the over-1K third file lands at exactly its
			// own length.
			assertEquals(Math.max(sent.length, 1024), got.length);
		}
		// The day log is the one whose name is eight digits.
		String log = Files.readString(home.resolve("logs").toFile().listFiles((d, name) -> name.matches("\\d{8}\\.txt"))[0].toPath());
		// "files,2" counts the two new files and "completed" marks the end of the poll for RR3-77.
		assertTrue(log.contains("RR3-77 1,1,files,2") && log.contains("RR3-77 1,1,completed"), log);

		assertEquals(0, run(cfg, 8));
		// the status run writes the counter's record to a log of its own
		String status = "";
		// Status logs are told from the day log by their 13-digit names.
		for (File f : home.resolve("logs").toFile().listFiles((d, name) -> name.matches("\\d{13}\\.txt")))
			status += Files.readString(f.toPath());
		assertTrue(status.startsWith("SITE77,"), status);
	}

	@Test
	void theConsoleListsDownloadsAndRunsTheRemoteCommands() throws Exception {
		// The console takes the parsed configuration, not a config path, so it is read here with
		// normal priority.
		TrafficLoggerPollingSystemConfig config = new TrafficLoggerPollingSystemConfigFileReader().read(home.toFile(), config().toFile(), LoggerPriorityEnum.normal);
		String[] said = PollingHome.console(config, "cd RR3-77", "dir", "info", "remote stop", "remote start SITE78 South Loops me",
				"remote getinfo", "remote reset", "setunits metric", "download", "dir", "disconnect", "exit");

		// said[i + 1] holds the reply to the i-th command, said[0] coming before the first;
		// said[2] is therefore the first dir.
		assertTrue(said[2].contains("Remote file: ") && said[2].contains("SITE77 (Start 24-05-03 at 0000).BIN"), said[2]);
		// The file marked retrieved is not listed as a remote file.
		assertFalse(said[2].contains("(Start 24-05-01"), said[2]);
		assertTrue(said[3].contains("Serial number: RR3-77") && said[3].contains("Station id: SITE77"), said[3]);
		assertTrue(said[4].contains("Counter Stopped"), said[4]);
		// getinfo echoes the station id and the three info words just given to remote start, and
		// true for a running counter.
		assertTrue(said[6].matches("(?s).*RR3-77\\R.*SITE78\\R.*South\\R.*Loops\\R.*me\\R.*true\\R.*"), said[6]);
		// reset is not a command the remote mapping knows, so the enum lookup's message comes
		// back.
		assertTrue(said[7].contains("No enum constant") && said[7].contains("reset"), said[7]);
		assertTrue(said[8].contains("Function not available: setEngineeringUnits"), said[8]);
		// Splitting on the phrase gives three parts for two downloads.
		assertEquals(2, said[9].split("File downloaded: ").length - 1, said[9]);
		// After the download the second dir lists no remote file.
		assertFalse(said[10].contains("Remote file"), said[10]);
		assertEquals(2, home.resolve("temp/SITE77").toFile().list().length);
	}

	@Test
	void theActivationCallFetchesTheFilesIntoAFolderOfTheSerial() throws Exception {
		// Each apply reads actionid from the same Properties object, so connect, getinfo,
		// getfiles, getfile and disconnect share one connection; seen collects what each call
		// reports.
		RR3PollingLoggerActivation activation = new RR3PollingLoggerActivation();
		Path dl = Files.createDirectories(home.resolve("dl"));
		List<Object> seen = new ArrayList<>();
		Properties p = new Properties();
		p.setProperty("commport", port.toString());
		p.setProperty("downloadfolder", dl.toString());
		// gcfbin naming gives station_yyyyMMddHHmm_index.BIN, as the asserted names show.
		p.setProperty("filenaming", "gcfbin");

		p.setProperty("actionid", "connect");
		// connect answers Boolean true.
		assertEquals(true, activation.apply(p, seen::add));
		try {
			p.setProperty("actionid", "getinfo");
			Properties info = (Properties) activation.apply(p, seen::add);
			assertEquals("RR3-77", info.getProperty("serial"));
			assertEquals("true", info.getProperty("running"));
			// 101 is the lane-0 count traced under the data lines above.
			assertEquals("101", info.getProperty("lanecount_0"));

			p.setProperty("actionid", "getfiles");
			p.setProperty("recent", "true");
			// getfiles with recent=true lands the two new files into a subfolder named by the
			// serial.
			activation.apply(p, seen::add);

			// one file lands in the folder itself, under the name getfileinfo lists
			p.setProperty("actionid", "getfile");
			p.setProperty("fileid", "2");
			assertEquals(dl.resolve("SITE77_202405020000_2.BIN").toFile(), activation.apply(p, seen::add));
		} finally {
			// disconnect runs even after a failed assertion so the serial port and its
			// machine-wide lock are released.
			p.setProperty("actionid", "disconnect");
			activation.apply(p, seen::add);
		}
		assertArrayEquals(counter.files.get(2).bytes(), Files.readAllBytes(dl.resolve("RR3-77/SITE77_202405030000_3.BIN")));
		assertTrue(Files.exists(dl.resolve("RR3-77/SITE77_202405020000_2.BIN")), seen.toString());
		// The subfolder holds only the two new files; the retrieved first file is not fetched.
		assertEquals(2, dl.resolve("RR3-77").toFile().list().length);
	}

	/** An ERR reply ends the read with the code's text, or with the code where it has none. */
	@Test
	void errorRepliesAndTheEndOfTransfer() throws Exception {
		// The reply echoes the sent command before the ERR code, as a real exchange would.
		assertEquals("No data in memory", reply("RH=00090001\r", "RH=00090001\r ERR 05\r\n").getMessage());
		// Code 06 has no text of its own, so the message is the code with its space removed.
		assertEquals("ERR06", reply("ST\r", "ST\r ERR 06\r\n").getMessage());
		// where the directory's file count would be
		assertEquals("No data in memory", reply("DI\r", "DI\r ERR 05\r\n").getMessage());
		// A run of five bytes of value 4 after the request ends the transfer.
		RR3MessageEndCondition eot = new RR3MessageEndCondition();
		List<Byte> five = new ArrayList<>(List.of((byte) 4, (byte) 4, (byte) 4, (byte) 4, (byte) 4));
		eot.setResponseData(five);
		assertTrue(eot.isDone(new byte[] {6}, 5));
		// One byte out of the run, here 'A', and the transfer is not yet done.
		five.set(2, (byte) 0x41);
		assertFalse(eot.isDone(new byte[] {6}, 5));
	}

	private static Exception reply(String sent, String reply) {
		// The local subclass only exposes the inherited error field the end condition fills in.
		class Reading extends RR3MessageEndCondition {
			Exception error() {
				return error;
			}
		}
		Reading end = new Reading();
		List<Byte> data = new ArrayList<>();
		for (byte b : reply.getBytes(UTF_8))
			data.add(b);
		end.setResponseData(data);
		// An ERR reply must still count as a finished read, otherwise the error would never be
		// reported.
		assertTrue(end.isDone(sent.getBytes(UTF_8), data.size()));
		return end.error();
	}
}
