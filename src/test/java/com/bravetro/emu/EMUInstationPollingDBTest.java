/*
 * Tests two paths that read the loggers table, using a database created once for the whole class.
 * The first is the instation's station lookup: it marks a logger's status when its unit dials in,
 * and it labels the converted files with that logger's coordinates, group and site owner. The
 * second is the tdcemu driver: it copies files with the matching serial number from the logger's
 * server path into the polling home. Each test inserts its own logger under its own client id, so
 * the two tests can share the database, which is created before any test and dropped after all of
 * them.
 */
package com.bravetro.emu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.TrafficLoggerPollingSystem;
import com.bravetro.emu.polling.EMUInstationPollingDB;
import com.wellalin.pollingsystem.db.PsPollingFactory;
import com.wellalin.pollingsystem.db.TestDatabase;
import com.wellalin.traffic.common.TimeUtils;

import geocounts.formats.io.RawTrafficDataFileTXTDecoder;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.StationLabelElementField;
import standins.EMUUnit;

/**
 * The EMU instation's station lookup (EMUInstationPollingDB) and the polling system's tdcemu
 * device, on the polling system's schema in a MariaDB database of their own (127.0.0.1:3306, root,
 * empty password), dropped at the end.
 */
@Timeout(60)
class EMUInstationPollingDBTest {

	/**
	 * Shared by every test. The prefix names the database that create builds and drop removes, so
	 * rows outlive a single test and each test keys its rows by a distinct client id.
	 */
	private static final TestDatabase DB = new TestDatabase("emu_test_");
	/**
	 * Set once in createDatabase. addLogger depends on it, so it can only be used after the
	 * BeforeAll has run.
	 */
	private static PsPollingFactory ps;

	/**
	 * A new folder per test. Every config, output folder and tpsoffsethome points inside it, so
	 * tests never see each other's files.
	 */
	@TempDir
	Path home;

	@BeforeAll
	static void createDatabase() throws Exception {
		ps = DB.create();
	}

	@AfterAll
	static void dropDatabase() throws Exception {
		DB.drop();
	}

	/** Adds the logger of station TEST1 (equipment 55501, from 127.0.0.1) to a new group; returns its id. */
	private static long addLogger(String client, String group, String serverpath) throws Exception {
		// Each call makes a new schedule group, so the logger inserted next is the only one in it.
		long pg = ps.psLoggers.addPollingSchedGroup(client, group, null, 0);
		DB.update("INSERT INTO loggers (logger_id, pg_id, client_id, site_ownerid, isactive, device_type, download_folder, device_id,"
				+ " ip_address, serverpath, nameconvention, number_of_retries, autopollaction, props, coord_lat, coord_lng)"
				+ " VALUES (NEXTVAL(seq_loggerid), ?, ?, 'EMU-TEST1', 1, 'tdcemu', 'psdl://EMU1', 'TEST1', '127.0.0.1', ?, 'N', 1, 1,"
				+ " 'serial_number=55501', -33.8688, 151.2093)", pg, client, serverpath);
		// The id comes from the sequence, so it is read back by client id. rows returns strings,
		// and only the first is parsed, which assumes one logger per client.
		return Long.parseLong(DB.rows("SELECT logger_id FROM loggers WHERE client_id = ?", client).get(0));
	}

	@Test
	void theLookupLabelsTheStationsFilesAndAConnectionMarksItsLogger() throws Exception {
		// No server path: only the lookup reads this row.
		long logger = addLogger("e1", "emu", null);
		int port = EMUInstationInitTest.freePort();
		// Points the instation on this port at EMUInstationPollingDB with config e1, the client id
		// of the logger above. The database lines are appended so the lookup reaches the same
		// schema.
		List<String> lookup = new ArrayList<>(List.of("tdcinstation.stationlookup.classname=" + EMUInstationPollingDB.class.getName(),
				"tdcinstation." + port + ".stationlookup.config=e1", "pollingsystem.tpsoffsethome=" + home.resolve("temp")));
		lookup.addAll(DB.configLines());
		File config = EMUInstationInitTest.config(home, port, lookup.toArray(new String[0]));
		File unit = EMUInstationInitTest.extendedUnit(home);
		// The unit dials in while the instation runs. Checked exceptions are wrapped because the
		// lambda cannot throw them.
		EMUInstationInitTest.runInstation(config, port, () -> {
			try {
				EMUUnit.dialIn(port, unit);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// rows joins the two columns with a bar. The connection left status 4 and a message naming
		// the caller's IP.
		assertEquals(List.of("4|IP = 127.0.0.1 ID = null"), DB.rows("SELECT status, status_message FROM loggers WHERE logger_id = ?", logger));

		Path out = Files.createDirectories(home.resolve("gcout"));
		EMUInstationInitTest.exec(config.getPath(), "convertipdata", Integer.toString(port), "127.0.0.1", out.toString());
		// The file name is the station, the day's start as yyyyMMddHHmm, and 0, which is what
		// gcDay builds.
		RawTrafficData data = RawTrafficDataFileTXTDecoder.loadFromFile(out.resolve("TEST1_" + gcDay(EMUInstationInitTest.YESTERDAY) + "_0.TXT").toFile(), false);
		// Each label comes from the logger row: the coordinates, the schedule group name emu, and
		// site_ownerid as the trafficserver label.
		assertArrayEquals(new double[] { -33.8688, 151.2093 }, data.header.S.SG.getLatLng());
		assertEquals("emu", data.header.S.SL.station.get(StationLabelElementField.groupname));
		assertEquals("EMU-TEST1", data.header.S.SL.getOtherSystemStationLabel("trafficserver"));
	}

	private static String gcDay(LocalDate day) {
		// For example, 2024-03-05 gives 202403050000, the start of that day.
		return day.toString().replace("-", "") + "0000";
	}

	/** A daily GC file of the station in the folder, with the serial number. */
	private static File gcFile(Path folder, LocalDate day, String serialNumber) throws Exception {
		// Only the serial number is set. It goes into the header's SN, and tdcemu compares it with
		// the logger's serial_number.
		RawTrafficData data = new RawTrafficData();
		data.header.S.SN.add(serialNumber);
		// The day starts at 00:00 UTC, so the name's day matches gcDay of the same LocalDate.
		GregorianCalendar start = TimeUtils.newCalendar(day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
		File result = folder.resolve(RawTrafficDataFilename.create("TEST1", start, 0).toString()).toFile();
		RawTrafficDataFileTXTEncoder.writeData(result, data);
		return result;
	}

	@Test
	void tdcemuCopiesTheStationsDailyFilesUpToYesterday() throws Exception {
		Path gc = Files.createDirectories(home.resolve("gc"));
		// Three files are written: yesterday's with this serial, the day before's with another
		// serial, and today's. Only yesterday's qualifies.
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		File yesterday = gcFile(gc, today.minusDays(1), "55501");
		gcFile(gc, today.minusDays(2), "99999");
		gcFile(gc, today, "55501");
		// Its server path is the gc folder, where tdcemu looks for the station's files.
		long logger = addLogger("e2", "emu2", gc.toString());
		Files.createDirectories(home.resolve("config"));
		// Loads loggers from the database for schedule group emu2 of client e2.
		// tpsoffsethomeuseclient=false keeps the client id out of the landing path, so files land
		// in temp/EMU1.
		List<String> lines = new ArrayList<>(List.of("pollingsystem.connectionstore=DB", "pollingsystem.dbschedgroups.e2.1=emu2",
				"pollingsystem.tpsoffsethome=" + home.resolve("temp"), "pollingsystem.tpsoffsethomeuseclient=false", "pollingsystem.writetoscreen=false"));
		lines.addAll(DB.configLines());
		File config = Files.writeString(home.resolve("config/tps.cfg"), String.join("\n", lines) + "\n").toFile();
		List<String> errors = new ArrayList<>();

		// Runs the polling system once with this config. Exit code 0 and an empty error list
		// together mean nothing failed.
		assertEquals(0, new TrafficLoggerPollingSystem().doRun(new TrafficLoggerPollingSystem.CommandLineOptions(new String[] { config.getPath(), "1" }),
				(context, th) -> errors.add(context + ": " + th)));

		// The copy is renamed: the TEST1 prefix is replaced by site owner EMU-TEST1 and the rest
		// of the name is kept.
		String name = "EMU-TEST1" + yesterday.getName().substring("TEST1".length());
		// Only yesterday's file landed. files|2 shows just two files were offered, so today's was
		// not among them.
		assertEquals(List.of(name), List.of(home.resolve("temp/EMU1").toFile().list()));
		// The copy matches the source byte for byte.
		assertEquals(Files.readString(yesterday.toPath()), Files.readString(home.resolve("temp/EMU1/" + name)));
		// the other unit's file is offered by its name, but not copied: it is not of serial number 55501
		assertEquals(List.of("connecting|", "files|2", "retrieving|EMU-TEST1_" + gcDay(today.minusDays(2)) + "_0.TXT",
				"retrieved|EMU-TEST1_" + gcDay(today.minusDays(2)) + "_0.TXT:0:0:0", "retrieving|" + name,
				"retrieved|" + name + ":0:" + yesterday.length() + ":0", "completed|"),
				DB.rows("SELECT action, entry FROM polling_activity WHERE logger_id = ? ORDER BY log_id", logger));
		assertEquals(List.of(), errors);
	}
}
