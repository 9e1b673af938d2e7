/*
 * Runs the whole polling system through TrafficLoggerPollingSystem.doRun against a database
 * created for this class. Each test seeds loggers through the factory, writes a config in its
 * temporary home that names one client's schedule group, and runs one or more modes. It then reads
 * what they left in the loggers and polling_activity tables. Errors passed to doRun's handler are
 * collected, and several tests expect none. The factory is built once before all tests and the
 * database is dropped after them, so rows persist and each test keeps to its own client IDs.
 */
package com.wellalin.pollingsystem.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.LogFileReaderListener;
import com.wellalin.pollingsystem.PollingLogFileEvent;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystem;
import com.wellalin.pollingsystem.db.impl.PsPollingActivityImpl;

import standins.SierraModem;

/**
 * The polling system on its database, run as main runs it with the DB store. Needs MariaDB on
 * 127.0.0.1:3306 (root, empty password): the class loads tps-schema.sql into a database of its own
 * and drops it at the end. Each test keeps to its own client IDs.
 */
@Timeout(60)
class TPSPollingDBTest {

	private static final TestDatabase DB = new TestDatabase("tps_test_");
	private static PsPollingFactory ps;

	@TempDir
	Path home;
	/**
	 * A new list for each test, because JUnit makes a new instance for every test method; run's
	 * error handler fills it.
	 */
	private final List<String> errors = new ArrayList<>();

	@BeforeAll
	static void createDatabase() throws Exception {
		ps = DB.create();
	}

	@AfterAll
	static void dropDatabase() throws Exception {
		DB.drop();
	}

	/** The home's config: the DB store, polling the loggers of one schedule group. */
	private File config(String client, String group) throws Exception {
		// Writes config/tps.cfg: the DB store, the database's connection lines, the client's group
		// under index 1, and screen output switched off.
		Files.createDirectories(home.resolve("config"));
		List<String> lines = new ArrayList<>(List.of("pollingsystem.connectionstore=DB"));
		lines.addAll(DB.configLines());
		lines.addAll(List.of("pollingsystem.dbschedgroups." + client + ".1=" + group, "pollingsystem.writetoscreen=false", ""));
		Files.writeString(home.resolve("config/tps.cfg"), String.join("\n", lines));
		return home.resolve("config/tps.cfg").toFile();
	}

	/**
	 * Passes the same arguments main takes, the config path and the mode number, and returns
	 * doRun's result, which every test here expects to be 0.
	 */
	private int run(File config, int mode) {
		return new TrafficLoggerPollingSystem().doRun(
				new TrafficLoggerPollingSystem.CommandLineOptions(new String[] {config.getPath(), Integer.toString(mode)}),
				(context, th) -> errors.add(context + ": " + th));
	}

	/** An active logger with one try and no download folder; the caller adds it. */
	private static LoggerRec logger(String client, long group, String deviceID, EnumLoggerStatus status) {
		LoggerRec result = new LoggerRec();
		result.client_id = client;
		result.pg_id = group;
		// The device ID also serves as the site owner ID.
		result.site_ownerid = deviceID;
		result.device_id = deviceID;
		result.device_type = "transmetricrandom";
		result.active = true;
		result.number_of_retries = 1;
		result.setStatus(status);
		return result;
	}

	/** A folder of the home holding a file for each name. */
	private String remote(String folder, String... names) throws Exception {
		// Each file holds "data of" followed by its name, so a copied file can be checked by its
		// content.
		Path result = Files.createDirectories(home.resolve(folder));
		for(String name : names)
			Files.writeString(result.resolve(name), "data of " + name);
		return result.toString();
	}

	private static List<String> rows(String sql, Object... params) throws Exception {
		return DB.rows(sql, params);
	}

	/** The logger's props blob. */
	private static Properties props(long loggerID) throws Exception {
		Properties result = new Properties();
		// The props column holds text in Properties format; the tests read priority from it.
		result.load(new StringReader(rows("SELECT props FROM loggers WHERE logger_id = ?", loggerID).get(0)));
		return result;
	}

	@Test
	void pollOnlyLogsTheEventsUnderOneBatchAndWritesTheResultsBack() throws Exception {
		long group = ps.psLoggers.addPollingSchedGroup("c1", "g1", null, 0);
		LoggerRec st1 = logger("c1", group, "ST1", EnumLoggerStatus.DOWNLOAD_FAIL);
		st1.serverpath = remote("remote", "a.dat", "b.dat");
		st1.namingconvention = "S/N";
		// ST1 has priority now and a previous failure. ST2 points at a folder that does not exist.
		// ST3 is in g2, outside the configured group.
		st1.setPriority(LoggerPriorityEnum.now);
		long st1ID = ps.psLoggers.addLogger(st1);
		LoggerRec st2 = logger("c1", group, "ST2", EnumLoggerStatus.NO_STATUS);
		st2.serverpath = home.resolve("nowhere").toString();
		st2.namingconvention = "S/N";
		long st2ID = ps.psLoggers.addLogger(st2);
		long otherGroup = ps.psLoggers.addPollingSchedGroup("c1", "g2", null, 0);
		LoggerRec st3 = logger("c1", otherGroup, "ST3", EnumLoggerStatus.NO_STATUS);
		st3.serverpath = remote("remote3", "c.dat");
		long st3ID = ps.psLoggers.addLogger(st3);

		// Mode 1 polls the loggers of g1 only.
		assertEquals(0, run(config("c1", "g1"), 1));
		// With no download folder stored, the files go to the default one, <home>/temp.
		assertEquals("data of a.dat", Files.readString(home.resolve("temp/ST1/a.dat")));
		assertEquals("data of b.dat", Files.readString(home.resolve("temp/ST1/b.dat")));
		String events = "SELECT action FROM polling_activity WHERE logger_id = ? ORDER BY log_id";
		// ST1 logs connecting, a files entry, one retrieving and retrieved pair for each of its
		// two files, then completed; ST2 stops at download_failed after connecting.
		assertEquals(List.of("connecting", "files", "retrieving", "retrieved", "retrieving", "retrieved", "completed"), rows(events, st1ID));
		assertEquals(List.of("connecting", "download_failed"), rows(events, st2ID));
		assertEquals(List.of(), rows(events, st3ID));
		// Both polled loggers' events share a single batch ID.
		assertEquals(1, rows("SELECT DISTINCT batch_id FROM polling_activity WHERE logger_id IN (?, ?)", st1ID, st2ID).size());

		// ST1 ends with status 4 and message OK, and its priority becomes -1. ST2 shows 3, and
		// ST3, never polled, stays 0.
		assertEquals(List.of("4|OK"), rows("SELECT status, status_message FROM loggers WHERE logger_id = ?", st1ID));
		assertEquals("-1", props(st1ID).getProperty("priority"));
		assertEquals(List.of("3"), rows("SELECT status FROM loggers WHERE logger_id = ?", st2ID));
		assertEquals(List.of("0"), rows("SELECT status FROM loggers WHERE logger_id = ?", st3ID));
		assertEquals(List.of(), errors);
	}

	@Test
	void autoRepollRaisesTheFailedLoggersToNowAndInstantModePollsJustThose() throws Exception {
		long group = ps.psLoggers.addPollingSchedGroup("c6", "g6", null, 0);
		LoggerRec failed = logger("c6", group, "F1", EnumLoggerStatus.DOWNLOAD_FAIL);
		failed.serverpath = remote("remoteF1", "f.dat");
		failed.namingconvention = "S/N";
		long failedID = ps.psLoggers.addLogger(failed);
		LoggerRec succeeded = logger("c6", group, "S1", EnumLoggerStatus.DOWNLOAD_SUCCESS);
		succeeded.serverpath = remote("remoteS1", "s.dat");
		succeeded.namingconvention = "S/N";
		long succeededID = ps.psLoggers.addLogger(succeeded);
		File config = config("c6", "g6");

		// Mode 6 polls nothing; it sets priority 1 on the failed F1 and leaves S1 without a
		// priority.
		assertEquals(0, run(config, 6));
		assertEquals("1", props(failedID).getProperty("priority"));
		assertNull(props(succeededID).getProperty("priority"));

		// Mode 4 then polls only F1: its file arrives in temp, S1's file stays where it was, and
		// S1 logs no events. F1 ends with status 4 and priority -1.
		assertEquals(0, run(config, 4));
		assertTrue(home.resolve("temp/F1/f.dat").toFile().exists());
		assertTrue(home.resolve("remoteS1/s.dat").toFile().exists());
		assertEquals(List.of("4"), rows("SELECT status FROM loggers WHERE logger_id = ?", failedID));
		assertEquals("-1", props(failedID).getProperty("priority"));
		assertEquals(List.of(), rows("SELECT action FROM polling_activity WHERE logger_id = ?", succeededID));
		assertEquals(List.of(), errors);
	}

	/** A logger on TCP, with or without modem details. */
	private static long tcpLogger(long group, String deviceID, EnumLoggerStatus status, boolean withModem) throws Exception {
		// All c7 loggers use imgurl at a local HTTP address; the modem port, username and password
		// are set only when withModem is true.
		LoggerRec result = logger("c7", group, deviceID, status);
		result.device_type = "imgurl";
		result.ip_address = "http://127.0.0.1:9/";
		if(withModem) {
			result.setModemPort(2332);
			result.setModemUsername("user");
			result.setModemPassword("secret");
		}
		return ps.psLoggers.addLogger(result);
	}

	@Test
	void resetFailModemMarksTheFailedTCPLoggersWithModemDetails() throws Exception {
		long group = ps.psLoggers.addPollingSchedGroup("c7", "g7", null, 0);
		long failedModem = tcpLogger(group, "M1", EnumLoggerStatus.DOWNLOAD_FAIL, true);
		long failedNoModem = tcpLogger(group, "M2", EnumLoggerStatus.PING_FAIL, false);
		long workingModem = tcpLogger(group, "M3", EnumLoggerStatus.DOWNLOAD_SUCCESS, true);

		// Mode 7 marks only the failed logger that has modem details: its action becomes
		// reset_modem and its priority 1. The PING_FAIL logger without modem details and the
		// working one keep download and no priority.
		assertEquals(0, run(config("c7", "g7"), 7));
		String action = "SELECT autopollaction FROM loggers WHERE logger_id = ?";
		assertEquals(List.of(Integer.toString(EnumAutoPollAction.reset_modem.getKey())), rows(action, failedModem));
		assertEquals("1", props(failedModem).getProperty("priority"));
		for(long unchanged : new long[] {failedNoModem, workingModem}) {
			assertEquals(List.of(Integer.toString(EnumAutoPollAction.download.getKey())), rows(action, unchanged));
			assertNull(props(unchanged).getProperty("priority"));
		}
		assertEquals(List.of(), errors);
	}

	/** A Culway station behind a modem (the stand-in's port) at 127.0.0.1, its last download failed. */
	private static long loggerBehindModem(String client, String group, int modemPort, String password) throws Exception {
		LoggerRec result = logger(client, ps.psLoggers.addPollingSchedGroup(client, group, null, 0), "HW5N", EnumLoggerStatus.DOWNLOAD_FAIL);
		result.device_type = "culway";
		result.ip_address = "127.0.0.1";
		result.ip_port_number = 9;
		result.setModemPort(modemPort);
		result.setModemPassword(password);
		return ps.psLoggers.addLogger(result);
	}

	private static String statusAndAction(long loggerID) throws Exception {
		// Returns status, message and auto-poll action joined by |, as the rows helper returns
		// them.
		return rows("SELECT status, status_message, autopollaction FROM loggers WHERE logger_id = ?", loggerID).get(0);
	}

	@Test
	void afterResetFailModemInstantModeLogsInToTheModemAndSendsATZ() throws Exception {
		// The modem listens on a free port (0) and accepts the password secret; the try block
		// closes its socket.
		SierraModem modem = SierraModem.start(0, "secret", null);
		try (ServerSocket server = modem.server) {
			long id = loggerBehindModem("m1", "g", server.getLocalPort(), "secret");

			assertEquals(0, run(config("m1", "g"), 7));
			// Mode 7 leaves the status at 3 with no message and sets the action to reset_modem.
			assertEquals("3|null|" + EnumAutoPollAction.reset_modem.getKey(), statusAndAction(id));
			// Mode 4 logs in to the modem and sends ATZ. It records MODEM_RESET_SUCCESS, sets the
			// action back to download, and logs a connecting entry and a completed entry.
			assertEquals(0, run(config("m1", "g"), 4));

			assertEquals(List.of("ATZ"), modem.received());
			assertEquals(EnumLoggerStatus.MODEM_RESET_SUCCESS.getKey() + "|null|" + EnumAutoPollAction.download.getKey(), statusAndAction(id));
			assertEquals(List.of("connecting|connecting to modem", "completed|"),
					rows("SELECT action, entry FROM polling_activity WHERE logger_id = ? ORDER BY log_id", id));
			assertEquals(List.of(), errors);
		}
	}

	@Test
	void aRefusedModemLoginIsRecordedAsAFailedResetAndSendsNothing() throws Exception {
		SierraModem modem = SierraModem.start(0, "secret", null);
		try (ServerSocket server = modem.server) {
			// The logger's password differs from the modem's, so the login is refused.
			long id = loggerBehindModem("m2", "g", server.getLocalPort(), "wrong");

			assertEquals(0, run(config("m2", "g"), 7));
			assertEquals(0, run(config("m2", "g"), 4));

			// Nothing reaches the modem. The status becomes MODEM_RESET_FAILED with message
			// Invalid Password, and the action goes back to download.
			assertEquals(List.of(), modem.received());
			assertEquals(EnumLoggerStatus.MODEM_RESET_FAILED.getKey() + "|Invalid Password|" + EnumAutoPollAction.download.getKey(), statusAndAction(id));
		}
	}

	@Test
	void theLatestStatusLookupKeepsToTheClientAndTheStatus() throws Exception {
		long group = ps.psLoggers.addPollingSchedGroup("s1", "g", null, 0);
		ps.psLoggers.addLogger(logger("s1", group, "FAILED", EnumLoggerStatus.DOWNLOAD_FAIL));
		ps.psLoggers.addLogger(logger("s1", group, "WORKING", EnumLoggerStatus.DOWNLOAD_SUCCESS));
		// s2's failed logger checks that the lookup keeps to client s1.
		ps.psLoggers.addLogger(logger("s2", ps.psLoggers.addPollingSchedGroup("s2", "g", null, 0), "OTHER", EnumLoggerStatus.DOWNLOAD_FAIL));

		// BY_LATEST_STATUS takes a status key; in s1 only FAILED matches DOWNLOAD_FAIL.
		LoggerRecList found = ps.psLoggers.getLoggersByGroup("s1", PsLoggersSearchKey.BY_LATEST_STATUS, EnumLoggerStatus.DOWNLOAD_FAIL.getKey(), true);
		assertEquals(1, found.size());
		assertEquals("FAILED", found.get(0).device_id);
		// No download folder was stored, so the field reads back as null.
		assertNull(found.get(0).download_folder);
	}

	/** Collects each event read as "<device ID> <action>". */
	private static LogFileReaderListener collect(List<String> result) {
		return new LogFileReaderListener() {
			public int getBatchID() {
				return -1;
			}
			public void eventRead(PollingLogFileEvent ev) {
				result.add(ev.getDeviceID() + " " + ev.actionId);
			}
			public void close() {
			}
		};
	}

	private static PollingLogFileEvent event(long loggerID, String deviceID, String action, long time) {
		PollingLogFileEvent result = new PollingLogFileEvent(loggerID, deviceID, null, time);
		result.actionId = action;
		result.callId = 1;
		result.attemptId = 1;
		return result;
	}

	/** Year, month (0-based) and day of the UTC day that is days from today. */
	private static int[] day(int days) {
		// A UTC calendar moved by the given number of days, so day(-1) to day(1) covers yesterday
		// through tomorrow around events logged now.
		GregorianCalendar result = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		result.add(GregorianCalendar.DATE, days);
		return new int[] {result.get(GregorianCalendar.YEAR), result.get(GregorianCalendar.MONTH), result.get(GregorianCalendar.DATE)};
	}

	@Test
	void theEventQueriesByBatchAndByDateGiveEachEventItsDeviceID() throws Exception {
		long group = ps.psLoggers.addPollingSchedGroup("e1", "g", null, 0);
		long a = ps.psLoggers.addLogger(logger("e1", group, "DEV-A", EnumLoggerStatus.NO_STATUS));
		long b = ps.psLoggers.addLogger(logger("e1", group, "DEV-B", EnumLoggerStatus.NO_STATUS));
		long c = ps.psLoggers.addLogger(logger("e2", ps.psLoggers.addPollingSchedGroup("e2", "g", null, 0), "DEV-C", EnumLoggerStatus.NO_STATUS));
		long now = System.currentTimeMillis();
		// e1's first event starts a batch. b's event joins it and returns the same ID, and e2 logs
		// under the same batch number for another client.
		int batch = ps.psEvents.logEvent("e1", -1, event(a, "DEV-A", "connecting", now - 2000));
		assertEquals(batch, ps.psEvents.logEvent("e1", batch, event(b, "DEV-B", "completed", now - 1000)));
		ps.psEvents.logEvent("e2", batch, event(c, "DEV-C", "connecting", now));

		List<String> read = new ArrayList<>();
		((PsPollingActivityImpl)ps.psEvents).getEventsByBatchID("e1", batch, collect(read));
		assertEquals(List.of("DEV-A connecting", "DEV-B completed"), read);
		read.clear();
		// A null device ID returns all of e1's events in the date range, in log order.
		ps.psEvents.getEventsByDate("e1", null, day(-1), day(1), true, collect(read));
		assertEquals(List.of("DEV-A connecting", "DEV-B completed"), read);
		read.clear();
		// With DEV-B given, only its event is returned.
		ps.psEvents.getEventsByDate("e1", "DEV-B", day(-1), day(1), false, collect(read));
		assertEquals(List.of("DEV-B completed"), read);
	}

	@Test
	void removePropDeletesTheKeyItIsGiven() throws Exception {
		// The loaded schema reports database version 5.
		assertEquals(5, ps.psProps.getDBVersion());
		ps.psProps.updateProp("p1", "realtimegoup", "g1");
		ps.psProps.updateProp("p1", "colour", "red");
		ps.psProps.updateProp("p1", "size", "big");

		// Only colour is removed; realtimegoup and size keep their values.
		ps.psProps.removeProp("p1", "colour");
		assertEquals(List.of("realtimegoup|g1", "size|big"), rows("SELECT frodo_key, frodo_value FROM frodo WHERE client_id = ? ORDER BY frodo_key", "p1"));
	}
}
