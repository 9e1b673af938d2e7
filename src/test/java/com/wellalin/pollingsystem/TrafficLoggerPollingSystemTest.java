/*
 * Runs the polling system through doRun on a temp home with the FILE connection store, and checks
 * the files copied under temp, the day log under logs and the HTML pages under reports. An HTTP
 * server on a free local port serves camera images whose size depends on the requested path. row
 * builds a 25-column devices line, makeHome writes the config and the devices file, and run
 * collects reported errors. dayLog and stationPage each require exactly one matching file. The
 * tests cover modes 0, 1, 2 and 5, the second-instance lock, the kill switch, ping and manual
 * entries, a configured observer, and the order given by retries, thread count and shared resource
 * locks.
 */
package com.wellalin.pollingsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The polling system run as main runs it, on a temp home with the FILE store. */
@Timeout(60)
class TrafficLoggerPollingSystemTest {

	@TempDir
	Path home;
	private HttpServer cameras;
	private String cameraUrl;
	private final List<String> errors = new ArrayList<>();

	/** Stand-in cameras: /big.jpg is 2 KB, /small.jpg 100 bytes, /slow.jpg 2 KB after 300 ms. */
	@BeforeEach
	void startCameras() throws Exception {
		// Port 0 picks a free port; cameraUrl ends with "/" so that rows can give just the image
		// name as the remote path.
		cameras = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cameras.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths starting with /small get 100 zero bytes and every other path gets 2048, which
			// is the size the save test checks for.
			byte[] body = new byte[path.startsWith("/small") ? 100 : 2048];
			if(path.startsWith("/slow")) {
				// The 300 ms delay comes before the headers, so slow entries stay open long enough
				// for the ordering test to see them overlap; an interrupt only cuts the wait
				// short.
				try { Thread.sleep(300); } catch (InterruptedException e) { }
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		cameras.start();
		cameraUrl = "http://127.0.0.1:" + cameras.getAddress().getPort() + "/";
	}

	@AfterEach
	void stopCameras() {
		cameras.stop(0);
	}

	/**
	 * Column positions: station in 3 and 4, format in 5, filename pattern in 8, tries in 12, ip or
	 * URL in 13, remote path in 15, resource lock in 23 and action in 25; every other column is a
	 * filler.
	 */
	private static String row(String station, String format, String pattern, int tries, String ip, String remote, String lock, String action) {
		return String.join(",", "true", "X", station, station, format, "X", "X", pattern, "X", "X", "5", Integer.toString(tries),
				ip, "X", remote, "X", "X", "X", "X", "X", "X", "X", lock, "X", action);
	}

	private File makeHome(String extraConfig, String... rows) throws Exception {
		Files.createDirectories(home.resolve("config"));
		// extraConfig is appended after the two fixed settings, so a test can add thread counts or
		// observers.
		Files.writeString(home.resolve("config/tps.cfg"), "pollingsystem.connectionstore=FILE\npollingsystem.writetoscreen=false\n" + extraConfig);
		// The devices file starts with a heading line, and the rows follow it one per line.
		Files.writeString(home.resolve("config/devices.txt"), "heading\n" + String.join("\n", rows) + "\n");
		return home.resolve("config/tps.cfg").toFile();
	}

	private File remoteWithFiles(String... names) throws Exception {
		Path remote = Files.createDirectories(home.resolve("remote"));
		for(String name : names)
			Files.writeString(remote.resolve(name), "data of " + name);
		return remote.toFile();
	}

	private int run(File config, int mode) {
		return new TrafficLoggerPollingSystem().doRun(
				new TrafficLoggerPollingSystem.CommandLineOptions(new String[] {config.getPath(), Integer.toString(mode)}),
				(context, th) -> errors.add(context + ": " + th));
	}

	/** The day log's lines, less the time of day. */
	private List<String> dayLog() throws Exception {
		// Matches an eight-digit .txt name; requiring exactly one log makes the test fail when a
		// run writes none or more than one.
		File[] logs = home.resolve("logs").toFile().listFiles((dir, name) -> name.matches("\\d{8}\\.txt"));
		assertEquals(1, logs.length);
		// Drops everything up to the first space (the time of day), leaving lines such as "ST1
		// 1,1,files,2".
		return Files.readAllLines(logs[0].toPath()).stream().map(l -> l.substring(l.indexOf(' ') + 1)).collect(Collectors.toList());
	}

	private String stationPage(String station) throws Exception {
		File[] pages = home.resolve("reports").toFile().listFiles((dir, name) -> name.matches(station + "_\\d{8}\\.html"));
		assertEquals(1, pages.length);
		return Files.readString(pages[0].toPath());
	}

	@Test
	void pollOnlyCopiesTheFilesThenReportOnlyListsThePoll() throws Exception {
		File remote = remoteWithFiles("a.dat", "b.dat");
		// With the pattern S/@<x_>N the copies are named with an x_ prefix, as in x_a.dat below.
		File config = makeHome("", row("ST1", "transmetricrandom", "S/@<x_>N", 3, "X", remote.getPath(), "X", "download"));

		// Mode 1 copies the files, empties the remote folder and writes the day log, but writes no
		// reports index.
		assertEquals(0, run(config, 1));
		assertEquals("data of a.dat", Files.readString(home.resolve("temp/ST1/x_a.dat")));
		assertTrue(home.resolve("temp/ST1/x_b.dat").toFile().exists());
		assertEquals(0, remote.list().length);
		List<String> log = dayLog();
		assertTrue(log.contains("ST1 1,1,files,2"), log.toString());
		assertTrue(log.contains("ST1 1,1,retrieving,a.dat"), log.toString());
		assertTrue(log.contains("ST1 1,1,completed"), log.toString());
		assertFalse(home.resolve("reports/index.html").toFile().exists());

		// Mode 2 builds the station page and the index from the poll that was already logged.
		assertEquals(0, run(config, 2));
		String page = stationPage("ST1");
		assertTrue(page.contains("<td>retrieving</td><td>a.dat</td>"), page);
		assertTrue(page.contains("<td>completed</td>"), page);
		assertTrue(home.resolve("reports/index.html").toFile().exists());
		assertEquals(List.of(), errors);
	}

	@Test
	void pollAndReportSavesTheCameraImageAndRefusesATinyOne() throws Exception {
		File config = makeHome("", row("CAM1", "imgurl", "S/@<image.jpg>", 1, cameraUrl, "big.jpg", "X", "download"),
				row("CAM2", "imgurl", "S/@<image.jpg>", 1, cameraUrl, "small.jpg", "X", "download"));

		assertEquals(0, run(config, 0));
		// The 2048-byte image is saved, while the 100-byte one is not and is logged as
		// unavailable.
		assertEquals(2048, home.resolve("temp/CAM1/image.jpg").toFile().length());
		assertFalse(home.resolve("temp/CAM2/image.jpg").toFile().exists());
		List<String> log = dayLog();
		// Either sequence number is accepted because the two cameras may be started in either
		// order.
		assertTrue(log.contains("CAM1 1,1,completed") || log.contains("CAM1 2,1,completed"), log.toString());
		assertTrue(log.stream().anyMatch(l -> l.startsWith("CAM2 ") && l.contains("Image was not available")), log.toString());
		assertTrue(stationPage("CAM1").contains("<td>completed</td>"));
		assertTrue(stationPage("CAM2").contains("Image was not available"));
	}

	@Test
	void aSecondInstanceOnTheSameHomeReturnsTwo() throws Exception {
		File config = makeHome("", row("ST1", "transmetricrandom", "S/N", 1, "X", remoteWithFiles("a.dat").getPath(), "X", "download"));
		// Starts a second JVM running JustOneLockTest on the home's PID file; reading its "locked"
		// line first makes sure it holds the lock before this run begins.
		Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), JustOneLockTest.class.getName(), home.resolve("PID").toString())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			assertEquals("locked", new BufferedReader(new InputStreamReader(first.getInputStream())).readLine());
			// Exit code 2, and no temp folder is created, so the blocked run copied nothing.
			assertEquals(2, run(config, 1));
			assertFalse(home.resolve("temp").toFile().exists());
		} finally {
			first.getOutputStream().close();
			// Closing the child's input comes before waiting up to 30 s for it to exit.
			assertTrue(first.waitFor(30, TimeUnit.SECONDS));
		}
	}

	@Test
	void theKillSwitchEndsTheCycleAfterTheFirstStart() throws Exception {
		// With one thread, ST1 starts first; the kill switch then ends the cycle before CAM1, and
		// the run deletes the switch file.
		File config = makeHome("pollingsystem.numberofthreads=1\n",
				row("ST1", "transmetricrandom", "S/N", 1, "X", remoteWithFiles("a.dat").getPath(), "X", "download"),
				row("CAM1", "imgurl", "S/N", 1, cameraUrl, "big.jpg", "X", "download"));
		File killSwitch = home.resolve("config/killswitch").toFile();
		assertTrue(killSwitch.createNewFile());

		assertEquals(0, run(config, 1));
		assertFalse(killSwitch.exists());
		assertTrue(dayLog().stream().noneMatch(l -> l.startsWith("CAM1 ")));
	}

	@Test
	void quickPollFailsEachEntryWithItsErrorLogged() throws Exception {
		File config = makeHome("", row("ST1", "transmetricrandom", "S/N", 3, "X", remoteWithFiles("a.dat").getPath(), "X", "download"),
				row("CAM1", "imgurl", "S/N", 3, cameraUrl, "big.jpg", "X", "download"));

		// Mode 5 fails every entry while connecting, and the remote file stays in place because
		// nothing was copied.
		assertEquals(0, run(config, 5));
		List<String> log = dayLog();
		assertTrue(log.contains("ST1 1,0,connecting,Mode not supported: QuickPoll"), log.toString());
		assertTrue(log.stream().anyMatch(l -> l.startsWith("CAM1 ") && l.endsWith("connecting,Mode not supported: QuickPoll")), log.toString());
		assertTrue(home.resolve("remote/a.dat").toFile().exists());
	}

	@Test
	void pingAndManualEntries() throws Exception {
		// The ping entry is only pinged, with no temp folder, and the manual entry is not polled
		// at all.
		File config = makeHome("", row("CAM1", "imgurl", "S/N", 1, cameraUrl, "big.jpg", "X", "ping"),
				row("CAM2", "imgurl", "S/N", 1, cameraUrl, "big.jpg", "X", "manual"));

		assertEquals(0, run(config, 1));
		List<String> log = dayLog();
		assertTrue(log.contains("CAM1 1,1,pinging"), log.toString());
		assertTrue(log.stream().noneMatch(l -> l.startsWith("CAM2 ")), log.toString());
		assertFalse(home.resolve("temp/CAM1").toFile().exists());
	}

	/** A polling-system observer that appends each action it receives to the file it is given. */
	public static class ActionsToFile implements TrafficLoggerPollingSystemObserver {
		private Path file;
		/**
		 * Receives the init_param value of the config as the path of the events file.
		 */
		public void init(String eventsLogFilename) { file = Path.of(eventsLogFilename); }
		public void action(String event, Object ref) {
			try {
				// CREATE with APPEND makes the first event create the file and every later event
				// add a line, in the order received.
				Files.writeString(file, event + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		public void error(String event, Throwable error) { }
		public void other(String msg) { }
	}

	@Test
	void aPollingSystemObserverOfTheConfigReceivesEachEvent() throws Exception {
		Path events = home.resolve("events.txt");
		// Observer index 0 names this class and passes the events file as its init parameter.
		File config = makeHome("pollingsystem.observer.system.0.classname=" + ActionsToFile.class.getName()
				+ "\npollingsystem.observer.system.0.init_param=" + events + "\n",
				row("ST1", "transmetricrandom", "S/N", 1, "X", remoteWithFiles("a.dat").getPath(), "X", "download"));

		assertEquals(0, run(config, 1));
		// One file download yields exactly these five actions, in this order.
		assertEquals(List.of("connecting", "files", "retrieving", "retrieved", "completed"), Files.readAllLines(events));
	}

	/** Position of the first log line that starts with the prefix. */
	private static int at(List<String> log, String prefix) {
		// Throws with the whole log instead of returning -1, so a failed order check shows the
		// lines.
		for(int i = 0; i < log.size(); i++)
			if(log.get(i).startsWith(prefix)) return i;
		throw new AssertionError(prefix + " not in " + log);
	}

	@Test
	void entryOrderParallelLimitAndResourceLocks() throws Exception {
		// One thread: a failed entry is retried only after the entries never tried.
		File config = makeHome("pollingsystem.numberofthreads=1\n",
				row("A", "imgurl", "S/N", 2, cameraUrl, "small.jpg", "X", "download"),
				row("B", "imgurl", "S/N", 1, cameraUrl, "slow.jpg", "X", "download"));
		assertEquals(0, run(config, 1));
		List<String> log = dayLog();
		// A's small image fails and A is retried, but with one thread B is both started and
		// completed before A's second try begins.
		assertTrue(at(log, "B 2,1,connecting") < at(log, "A 3,2,connecting"), log.toString());
		assertTrue(at(log, "B 2,1,completed") < at(log, "A 3,2,connecting"), log.toString());
		// The first day log is deleted so that dayLog again finds exactly one file; makeHome below
		// rewrites the same config path.
		Files.delete(home.resolve("logs").toFile().listFiles()[0].toPath());

		// Two threads: two slow entries run side by side, unless they share a resource lock.
		makeHome("pollingsystem.numberofthreads=2\n",
				row("C", "imgurl", "S/N", 1, cameraUrl, "slow.jpg", "X", "download"),
				row("D", "imgurl", "S/N", 1, cameraUrl, "slow.jpg", "X", "download"),
				row("E", "imgurl", "S/N", 1, cameraUrl, "slow.jpg", "modem1", "download"),
				row("F", "imgurl", "S/N", 1, cameraUrl, "slow.jpg", "modem1", "download"));
		assertEquals(0, run(config, 1));
		log = dayLog();
		// D starts before C completes, so two threads run the slow entries side by side.
		assertTrue(at(log, "D 2,1,connecting") < at(log, "C 1,1,completed"), log.toString());
		// Whichever of E and F appears first completes before the other logs anything, because
		// both hold the modem1 lock.
		assertTrue(at(log, "E ") < at(log, "F ") ? at(log, "E 3,1,completed") < at(log, "F ") : at(log, "F 3,1,completed") < at(log, "E "), log.toString());
	}
}
