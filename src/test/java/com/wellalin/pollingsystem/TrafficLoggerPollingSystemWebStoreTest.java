/*
 * Runs the polling system end to end on the TUPI_WEB connection store, against a local
 * TupiWebStore HTTP server and a local camera HTTP server whose answer a flag switches. The store
 * serves loggers from a JSON file, rewrites that file with each logger's result and appends posted
 * log records to postlog.txt. makeHome writes the loggers file, starts the store and writes a
 * config pointing at it. run calls doRun with that config and a mode and collects reported errors;
 * stored and dayLog then read back what the store and the day log hold. The parser test skips the
 * store and feeds JSON straight to PollingSystemJsonConfigParser.
 */
package com.wellalin.pollingsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.wellalin.pollingsystem.db.LoggerPriorityEnum;

import standins.TupiWebStore;

/** The polling system on the TUPI web store (connectionstore=TUPI_WEB), against the stand-in. */
@Timeout(60)
class TrafficLoggerPollingSystemWebStoreTest {

	/**
	 * A fresh directory for each test, used as the home for config, logs, temp and the store's two
	 * files.
	 */
	@TempDir
	Path home;
	private HttpServer store;
	private HttpServer camera;
	/**
	 * Read on each camera request, so a test can bring the camera up between two runs.
	 */
	private final AtomicBoolean cameraUp = new AtomicBoolean();
	/**
	 * Filled by doRun's error callback as "context: throwable". The poll test expects it empty;
	 * the key test expects exactly one entry.
	 */
	private final List<String> errors = new ArrayList<>();

	/** The camera answers 2 KB while up, 404 while down. */
	@BeforeEach
	void startCamera() throws Exception {
		// Port 0 lets the system pick a free port; tests read it back through getAddress.
		camera = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		camera.createContext("/", exchange -> {
			// While down the body is empty, and the length -1 below sends the 404 with no body at
			// all.
			byte[] body = new byte[cameraUp.get() ? 2048 : 0];
			exchange.sendResponseHeaders(cameraUp.get() ? 200 : 404, cameraUp.get() ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		camera.start();
	}

	@AfterEach
	void stop() {
		camera.stop(0);
		// store is null when a test never called makeHome, as in the parser test.
		if(store != null)
			store.stop(0);
	}

	/** One feature: every property the parser reads, with the values given after the defaults. */
	private static String logger(long id, String device, String format, String ip, String remote, String... more) {
		StringBuilder sb = new StringBuilder("{\"properties\": {\"loggerid\": " + id + ", \"groupid\": 1, \"deviceid\": \"" + device
				+ "\", \"devicetype\": \"" + format + "\", \"stationid\": \"" + device + "\", \"ip_address\": \"" + ip + "\", \"server_path\": \"" + remote
				+ "\", \"download_folder\": \"psdl://" + device + "\"");
		// Name/value pairs whose values are already JSON literals, so strings keep their quotes.
		// For example, passing "priority", "1" writes "priority": 1 in place of -1.
		String[] defaults = {"active", "true", "devicestatus", "\"NO_STATUS\"", "priority", "-1", "pollaction", "\"download\"", "ip_port_number", "0",
				"baud_rate", "0", "resource_lock_id", "0", "number_of_retries", "1", "setpostdestination", "\"trafficserver\"", "namingconvention", "\"N\""};
		List<String> given = List.of(more);
		for(int i = 0; i < defaults.length; i += 2) {
			// The value is taken from the element right after the matching name in more.
			int at = given.indexOf(defaults[i]);
			sb.append(", \"").append(defaults[i]).append("\": ").append(at >= 0 ? given.get(at + 1) : defaults[i + 1]);
		}
		// Names in more that are not among the defaults are appended after them, so a caller can
		// add properties as well as override them.
		for(int i = 0; i < more.length; i += 2)
			if(!List.of(defaults).contains(more[i]))
				sb.append(", \"").append(more[i]).append("\": ").append(more[i + 1]);
		return sb.append("}}").toString();
	}

	private static String features(String... loggers) {
		return "{\"features\": [" + String.join(",\n", loggers) + "]}";
	}

	/** A home on the web store, which holds the group g1 of the client c1 and answers to the key k1. */
	private File makeHome(String key, String group) throws Exception {
		Files.createDirectories(home.resolve("config"));
		// Nested by client c1, then group g1, matching the webschedgroups.c1.1=g1 line of the
		// config.
		Files.writeString(home.resolve("loggers.json"), "{\"c1\": {\"g1\": " + group + "}}");
		// The store always expects the key k1, while the config gets the caller's key, so passing
		// k2 makes the store refuse.
		store = TupiWebStore.start(0, home.resolve("loggers.json").toFile(), home.resolve("postlog.txt").toFile(), "k1");
		// Downloads land in home/temp/<device> with no client folder, as the temp/ST1 paths
		// asserted below show. TUPIPostLogging is what makes events reach postlog.txt.
		Files.writeString(home.resolve("config/tps.cfg"), String.join("\n", "pollingsystem.connectionstore=TUPI_WEB",
				"pollingsystem.web.address=http://127.0.0.1:" + store.getAddress().getPort() + "/tupi", "pollingsystem.web.jsonkey=" + key,
				"pollingsystem.webschedgroups.c1.1=g1", "pollingsystem.externallogclass=com.wellalin.pollingsystem.TUPIPostLogging",
				"pollingsystem.tpsoffsethome=" + home.resolve("temp"), "pollingsystem.tpsoffsethomeuseclient=false", "pollingsystem.writetoscreen=false", ""));
		return home.resolve("config/tps.cfg").toFile();
	}

	/**
	 * The mode is the second command-line argument. The result is doRun's exit code: 0 after a
	 * normal run, 1 when the store refuses the key.
	 */
	private int run(File config, int mode) {
		return new TrafficLoggerPollingSystem().doRun(
				new TrafficLoggerPollingSystem.CommandLineOptions(new String[] {config.getPath(), Integer.toString(mode)}),
				(context, th) -> errors.add(context + ": " + th));
	}

	/** The stored logger's line of the store's file, as it writes it back (one feature a line). */
	private String stored(String device) throws Exception {
		// The store writes compact JSON with no space after colons, so this match differs from the
		// spaced text logger builds. orElseThrow fails the test if the device is missing.
		return Files.readAllLines(home.resolve("loggers.json")).stream().filter(l -> l.contains("\"deviceid\":\"" + device + "\"")).findFirst().orElseThrow();
	}

	private List<String> dayLog() throws Exception {
		// Takes the first file named by eight digits and ".txt", and cuts each line up to its
		// first space so that lines begin with the device id.
		File[] logs = home.resolve("logs").toFile().listFiles((dir, name) -> name.matches("\\d{8}\\.txt"));
		return Files.readAllLines(logs[0].toPath()).stream().map(l -> l.substring(l.indexOf(' ') + 1)).collect(Collectors.toList());
	}

	@Test
	void pollPostsResultsBackThenAutoRepollAndInstantPollTheFailedLogger() throws Exception {
		Path remote = Files.createDirectories(home.resolve("remote"));
		Files.writeString(remote.resolve("a.dat"), "data of a.dat");
		// ST1 copies from a local folder and has no address. CAM2 fetches cam{0}.jpg from the
		// camera, which is down now, and saves the file as image.jpg.
		File config = makeHome("k1", features(logger(1, "ST1", "transmetricrandom", "", remote.toString()),
				logger(2, "CAM2", "imgurl", "http://127.0.0.1:" + camera.getAddress().getPort() + "/", "cam{0}.jpg", "namingconvention", "\"@<image.jpg>\"")));

		assertEquals(0, run(config, 1));
		assertEquals("data of a.dat", Files.readString(home.resolve("temp/ST1/a.dat")));
		// A success leaves the priority at -1, and so does the failure of CAM2 below.
		assertTrue(stored("ST1").contains("\"devicestatus\":\"DOWNLOAD_SUCCESS\",\"priority\":-1"), stored("ST1"));
		assertTrue(stored("ST1").contains("\"status_message\":\"OK\""), stored("ST1"));
		assertTrue(stored("CAM2").contains("\"devicestatus\":\"DOWNLOAD_FAIL\",\"priority\":-1"), stored("CAM2"));
		String postlog = Files.readString(home.resolve("postlog.txt"));
		assertTrue(postlog.contains("\"loggerid\": 1, \"deviceid\": \"ST1\", \"actionid\": \"completed\""), postlog);
		assertTrue(postlog.contains("\"deviceid\": \"CAM2\", \"actionid\": \"download_failed\""), postlog);

		// After mode 6 only the failed CAM2 is raised to priority 1.
		assertEquals(0, run(config, 6));
		assertTrue(stored("ST1").contains("\"priority\":-1"), stored("ST1"));
		assertTrue(stored("CAM2").contains("\"priority\":1"), stored("CAM2"));

		// The day log is removed so that dayLog below shows only the next run.
		Files.delete(home.resolve("logs").toFile().listFiles((dir, name) -> name.matches("\\d{8}\\.txt"))[0].toPath());
		cameraUp.set(true);
		// Mode 4 takes CAM2, now at priority 1, and leaves ST1 out of the day log. With the camera
		// up, CAM2 lands 2048 bytes and its priority returns to -1.
		assertEquals(0, run(config, 4));
		assertEquals(2048, home.resolve("temp/CAM2/image.jpg").toFile().length());
		assertTrue(dayLog().stream().noneMatch(l -> l.startsWith("ST1 ")), dayLog().toString());
		assertTrue(stored("CAM2").contains("\"devicestatus\":\"DOWNLOAD_SUCCESS\",\"priority\":-1"), stored("CAM2"));
		assertEquals(List.of(), errors);
	}

	@Test
	void aWrongKeyStopsTheRunWithTheRefusal() throws Exception {
		File config = makeHome("k2", features(logger(1, "ST1", "transmetricrandom", "", "remote")));

		// The refusal ends the run before any logging, so postlog.txt is never created.
		assertEquals(1, run(config, 1));
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).contains("403"), errors.toString());
		assertFalse(home.resolve("postlog.txt").toFile().exists());
	}

	@Test
	void theEventLogPostsEachEventAsOneRecord() throws Exception {
		// Needs no loggers; the config only serves to init the logger.
		File config = makeHome("k1", features());
		TUPIPostLogging log = new TUPIPostLogging();
		log.init(new TrafficLoggerPollingSystemConfigFileReader().read(home.toFile(), config));
		// loggerid 7, device ST1, no group and the time in milliseconds, as the record's first
		// fields show. log_id and sessionid are never set and come out as 0.
		PollingLogFileEvent event = new PollingLogFileEvent(7, "ST1", null, 1700000000000L);
		event.callId = 3;
		event.attemptId = 2;
		event.actionId = "retrieving";
		event.otherInfo = "a.dat";

		log.log("c1", event);
		// The event becomes exactly one line of postlog.txt.
		assertEquals(List.of("{\"log_id\": 0, \"time\": 1700000000000, \"groupid\": null, \"loggerid\": 7, \"deviceid\": \"ST1\", \"actionid\": \"retrieving\", "
				+ "\"callid\": 3, \"attemptid\": 2, \"sessionid\": 0, \"otherinfo\": \"a.dat\"}"), Files.readAllLines(home.resolve("postlog.txt")));
	}

	private static List<TrafficLoggerPollingEntry> parse(String json, LoggerPriorityEnum priority) throws Exception {
		TrafficLoggerPollingSystemConfigFileReader.ClientGroup cg = new TrafficLoggerPollingSystemConfigFileReader.ClientGroup();
		cg.clientID = "c1";
		cg.groupName = "g1";
		TrafficLoggerPollingSystemConfig config = new TrafficLoggerPollingSystemConfig();
		// Loggers read from the stream for client c1 and group g1 at the given priority are added
		// to the config's device configuration.
		PollingSystemJsonConfigParser.getLoggers(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), cg, config, priority);
		List<TrafficLoggerPollingEntry> entries = new ArrayList<>();
		config.getDeviceConfiguration().forEach(entries::add);
		return entries;
	}

	@Test
	void theParserTakesActivePolledLoggersAtThePriorityAndStopsOnAMissingNumber() throws Exception {
		// A uses the defaults plus a baud rate and a lock, B is inactive, C is manual, and D has
		// priority 1.
		String json = features(logger(1, "A", "imgurl", "x", "r", "baud_rate", "9600", "resource_lock_id", "2"),
				logger(2, "B", "imgurl", "x", "r", "active", "false"),
				logger(3, "C", "imgurl", "x", "r", "pollaction", "\"manual\""),
				logger(4, "D", "imgurl", "x", "r", "priority", "1"));

		// B and C are dropped while D is kept at normal too. At now only D, the one with priority
		// 1, is taken.
		List<TrafficLoggerPollingEntry> all = parse(json, LoggerPriorityEnum.normal);
		assertEquals(List.of("A", "D"), all.stream().map(TrafficLoggerPollingEntry::getDeviceID).collect(Collectors.toList()));
		assertEquals(9600, all.get(0).getConnectionDetails().baudRate);
		assertEquals("2", all.get(0).getResourceLock());
		assertEquals("c1", all.get(0).client_id);
		assertEquals(List.of("D"), parse(json, LoggerPriorityEnum.now).stream().map(TrafficLoggerPollingEntry::getDeviceID).collect(Collectors.toList()));

		// Each replace removes one property together with its ", " separator. A missing baud_rate
		// fails as a number parse, and a missing devicestatus fails with a null pointer.
		assertThrows(NumberFormatException.class, () -> parse(features(logger(1, "A", "imgurl", "x", "r").replace("\"baud_rate\": 0, ", "")), LoggerPriorityEnum.normal));
		assertThrows(NullPointerException.class, () -> parse(features(logger(1, "A", "imgurl", "x", "r").replace("\"devicestatus\": \"NO_STATUS\", ", "")), LoggerPriorityEnum.normal));
	}
}
