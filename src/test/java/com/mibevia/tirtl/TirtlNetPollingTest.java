package com.mibevia.tirtl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.vaultagemedia.apputils.ProgressMeter;
import com.wellalin.pollingsystem.PollingHome;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfigFileReader;
import com.wellalin.pollingsystem.db.LoggerPriorityEnum;

import standins.SftpServer;
import standins.TirtlDevice;

/**
 * The tirtlnet driver polled by the polling system on a temp home (FILE store) from the SFTP
 * stand-in serving the quarter-hour files that the TIRTL stand-in made of a data file.
 */
@Timeout(120)
public class TirtlNetPollingTest {

	/**
	 * The trailing empty string makes the text end in a newline. Vehicle 1 is class 1, which the
	 * config leaves out; vehicle 2 has a negative speed, which the tests expect to become the
	 * other direction's channel; vehicle 3 has five axles and so four spacings.
	 */
	public static final String VEHICLES = String.join("\n",
			"TAG,TIME,LANE,VEL(kph:2),AXLES,WB(mm),CLASS,NAME,NANO,AVEL(kph:2),ASIZE(mm),AEDGES,ASPACE(mm)",
			"1,00:05:00.000,1,80.50,2,2700,1,C1,0,80.50;80.50,300;300,4;4,2700",
			"2,00:20:00.000,2,-90.25,3,6500,2,C2,0,-90.25;-90.25;-90.25,300;300;300,4;4;4,2700;3800",
			"3,13:10:30.500,1,101.00,5,12400,8,C8,0,101;101;101;101;101,300;300;300;300;300,4;4;4;4;4,3600;1300;6200;1300", "");
	/**
	 * Gives the eight-digit year-month-day form used in both the landed TXT names and the
	 * quarter-hour file names.
	 */
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

	@TempDir
	Path home;
	private PollingHome tps;
	private Path site;
	private Path key;
	private Path data;
	private SftpServer sftp;
	/**
	 * Taken in UTC when the test instance is built; JUnit makes a new instance per test method by
	 * default, so each test has its own today.
	 */
	private final LocalDate today = LocalDate.now(ZoneOffset.UTC);

	@BeforeEach
	void startServer() throws Exception {
		tps = new PollingHome(home);
		site = Files.createDirectories(home.resolve("site"));
		key = home.resolve("id_rsa");
		// Login is by key: the private half goes to id_rsa, which config(key) names, and the
		// public half goes to authorized_keys, which the server checks.
		KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		pair.writePrivateKey(key.toString());
		pair.writePublicKey(home.resolve("authorized_keys").toString(), "test");
		sftp = SftpServer.start(0, site.toFile(), "tps", "unused", home.resolve("authorized_keys").toFile());
		data = Files.writeString(home.resolve("vehicles.csv"), VEHICLES);
	}

	@AfterEach
	void stopServer() throws Exception {
		sftp.stop();
	}

	/** Config with the TirtlNet entry T1 (station folder /tirtlnet, class 1 left out of the vehicles). */
	private File config(Path keyFile) throws Exception {
		return tps.config("", String.join(",", "true", "X", "T1", "T1", "tirtlnet", "Australia/Brisbane", "X", "X", "X", "X", "20", "1",
				"127.0.0.1", Integer.toString(sftp.getPort()), "/tirtlnet", "X", "vc_1=false", "X", "tps", keyFile.toString(), "X", "X", "X", "X", "download"));
	}

	private Path privateDir() {
		// The driver's own working directory under the home; it holds the downloaded .bz2 files
		// and registry/T1.txt.
		return home.resolve("logs/temp/tirtlnet");
	}

	private static List<String> lines(Path file, String prefix) throws Exception {
		// Keeps only the lines with the given prefix, such as "V\t" for vehicle rows or "SC\t" for
		// channel rows.
		return Files.readAllLines(file).stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
	}

	@Test
	void fullPollLandsTheMissingDaysAsGeocountsTextAndRegistersThem() throws Exception {
		LocalDate yesterday = today.minusDays(1);
		TirtlDevice.writeFiles(data.toFile(), site.resolve("tirtlnet").toFile(), "T1", "Australia/Brisbane", yesterday, 1);
		// Days -3 to -60 are in the registry already: only yesterday and day -2 are asked for.
		List<String> registered = new ArrayList<>();
		// Registry days are year/month/day without zero padding; days 3 to 60 make 58 lines, and
		// 96 matches the 96 quarter-hour files of a day that countday reports.
		for (int i = 3; i <= 60; i++) {
			LocalDate d = today.minusDays(i);
			registered.add(d.getYear() + "/" + d.getMonthValue() + "/" + d.getDayOfMonth() + ",0,96");
		}
		Files.createDirectories(privateDir().resolve("registry"));
		Files.write(privateDir().resolve("registry/T1.txt"), registered);
		File config = config(key);

		// With days -3 to -60 registered, the log's files,2 counts yesterday and day -2;
		// tps.errors collects exceptions, and it must stay empty.
		assertEquals(0, tps.run(config, 1));
		assertEquals(List.of(), tps.errors);
		List<String> log = tps.dayLog();
		// A landed name is the station, the eight-digit day and 0000_0.TXT, for example T1_
		// followed by yesterday's digits.
		String name = "T1_" + yesterday.format(DAY) + "0000_0.TXT";
		assertTrue(log.contains("T1 1,1,files,2"), log.toString());
		assertTrue(log.stream().anyMatch(l -> l.startsWith("T1 1,1,retrieved," + name + ":-1:")), log.toString());
		assertTrue(log.contains("T1 1,1,completed"), log.toString());

		Path landed = home.resolve("temp/T1/" + name);
		String y = yesterday.toString();
		// Vehicle 1 is class 1 (left out); vehicle 2 goes the other way in lane 2: channel 18, speed unsigned.
		assertEquals(List.of("V\t" + y + "T00:20:00.000Z\t18\t3\t90.25\t6.5\t2\t3\t0.0\t2.7\t3.8",
				"V\t" + y + "T13:10:30.500Z\t1\t5\t101.0\t12.4\t8\t5\t0.0\t3.6\t1.3\t6.2\t1.3"), lines(landed, "V\t"));
		// The hourly tallies are built before the class is left out, so vehicle 1 is counted.
		assertTrue(lines(landed, "C\t" + y + "T00:00:00.000Z\t1\t1.0\t80.5").size() == 1, Files.readString(landed));
		// One SC line per channel that carries vehicles: channel 1 for lane 1 and channel 18 for
		// lane 2 the other way.
		assertEquals(List.of("SC\t1\t\\N\t\\N", "SC\t18\t\\N\t\\N"), lines(landed, "SC\t"));
		// Day -2 is not on the server: nothing lands, and the day is not registered, so it is asked for again.
		assertEquals(List.of(name), Files.list(home.resolve("temp/T1")).map(p -> p.getFileName().toString()).toList());
		List<String> registry = Files.readAllLines(privateDir().resolve("registry/T1.txt"));
		// The 58 earlier days plus yesterday make 59 lines; yesterday is appended last, at index
		// 58, and its middle number may be any digits.
		assertEquals(59, registry.size());
		assertTrue(registry.get(58).matches(yesterday.getYear() + "/" + yesterday.getMonthValue() + "/" + yesterday.getDayOfMonth() + ",\\d+,96"), registry.toString());

		// A second poll with the same config now asks only for day -2, because yesterday is
		// registered.
		assertEquals(0, tps.run(config, 1));
		assertTrue(tps.dayLog().contains("T1 1,1,files,1"), tps.dayLog().toString());
	}

	@Test
	void quickPollFetchesTheHourTwoHoursAgoAndLandsTodaysTalliesOnly() throws Exception {
		// Serves today's files; copying today's first hour into the private directory makes it
		// look as if an earlier quick poll had already fetched it.
		TirtlDevice.writeFiles(data.toFile(), site.resolve("tirtlnet").toFile(), "T1", "Australia/Brisbane", today, 2);
		// Today's first hour is here from an earlier quick poll.
		Files.createDirectories(privateDir());
		for (String q : new String[] { "0000", "0015", "0030", "0045" }) {
			// Each hour has four files, at minutes 00, 15, 30 and 45, and each name carries the
			// +1000 offset of the station's zone.
			String f = "T1_" + today.format(DAY) + "_" + q + "+1000_15m_vehicle.csv.bz2";
			Files.copy(site.resolve("tirtlnet/T1/" + f), privateDir().resolve(f));
		}

		// This run is given 5 instead of 1 as its second argument, and the asserts below check
		// what it produces.
		assertEquals(0, tps.run(config(key), 5));
		assertEquals(List.of(), tps.errors);
		// The hour two hours back is taken in UTC, and all four of its quarter files must exist
		// and be non-empty in the private directory.
		ZonedDateTime hour = ZonedDateTime.now(ZoneOffset.UTC).minusHours(2);
		for (int m = 0; m < 60; m += 15) {
			String f = String.format("T1_%s_%02d%02d+1000_15m_vehicle.csv.bz2", hour.format(DAY), hour.getHour(), m);
			assertTrue(Files.size(privateDir().resolve(f)) > 0, f);
		}
		// The quick poll lands under temp/quickpoll; its file has no V rows, only today's hourly
		// tallies, which still count the class-1 vehicle.
		Path landed = home.resolve("temp/quickpoll/T1/T1_" + today.format(DAY) + "0000_0.TXT");
		assertEquals(List.of(), lines(landed, "V\t"));
		assertEquals(1, lines(landed, "C\t" + today + "T00:00:00.000Z\t1\t1.0\t80.5").size(), Files.readString(landed));
	}

	/** The remote commands, run on the driver as the console's remote runs them. */
	@Test
	void remoteCommandsDownloadCountConvertReindexAndDeleteDays() throws Exception {
		LocalDate d2 = today.minusDays(2), d1 = today.minusDays(1);
		TirtlDevice.writeFiles(data.toFile(), site.resolve("tirtlnet").toFile(), "T1", "Australia/Brisbane", d1, 2);
		TrafficLoggerPollingEntry entry = new TrafficLoggerPollingSystemConfigFileReader()
				.read(home.toFile(), config(key), LoggerPriorityEnum.normal).getDeviceConfiguration().getByDeviceID("T1");
		List<String> actions = new ArrayList<>();
		// The meter records each action message, and each error prefixed with "error", in order;
		// progress amounts are ignored.
		ProgressMeter meter = new ProgressMeter() {
			public void action(String action) {
				actions.add(action);
			}
			public void error(String message, Exception ex) {
				actions.add("error " + message);
			}
			public void progress(long amount) {
			}
		};
		TirtlNetPollingLogger logger = new TirtlNetPollingLogger();
		logger.connect(entry);
		// Creates gc/T1 and keeps gc as the output root, since converted files are expected in a
		// station subfolder of it.
		Path out = Files.createDirectories(home.resolve("gc/T1")).getParent();
		try {
			// Two days from day -2: each day once.
			assertEquals(null, logger.runExtendedCommand(cmd("downloadday", d2, "false", "2"), meter));
			assertEquals(List.of("Downloading " + d2.getYear() + "/" + d2.getMonthValue() + "/" + d2.getDayOfMonth() + " from T1",
					"Downloading " + d1.getYear() + "/" + d1.getMonthValue() + "/" + d1.getDayOfMonth() + " from T1"), actions);
			// countday for the station names it in the result, while _all_ gives the number of
			// stations instead.
			assertTrue(((String) logger.runExtendedCommand(cmd("countday", d2), meter)).startsWith("Stations: T1 files: 96 bytes:"));
			assertTrue(((String) logger.runExtendedCommand(cmd("countday", d1, "_all_"), meter)).startsWith("Stations: 1 files: 96 bytes:"));

			// Converts every downloaded day, 2 here, into out/T1.
			assertEquals("2 files converted", logger.runExtendedCommand(new String[] { "bz2gc", out.toString() }, meter));
			assertTrue(Files.exists(out.resolve("T1/T1_" + d2.format(DAY) + "0000_0.TXT")));
			assertTrue(Files.exists(out.resolve("T1/T1_" + d1.format(DAY) + "0000_0.TXT")));
			Path other = Files.createDirectories(home.resolve("gc2"));
			// bz2gc_day converts only the named day into another root, and its output must match
			// bz2gc's output byte for byte as text.
			assertEquals("1 files converted", logger.runExtendedCommand(cmd("bz2gc_day", d1, other.toString()), meter));
			assertEquals(Files.readString(out.resolve("T1/T1_" + d1.format(DAY) + "0000_0.TXT")),
					Files.readString(other.resolve("T1/T1_" + d1.format(DAY) + "0000_0.TXT")));
			// reindex registers each converted TXT under out, and the registry ends with one line
			// per day.
			assertEquals("2 files registered 0 files deregistered", logger.runExtendedCommand(new String[] { "reindex", out.toString() }, meter));
			assertEquals(2, Files.readAllLines(privateDir().resolve("registry/T1.txt")).size());

			// After deleteday, countday for that day reports 0 files and 0 bytes.
			logger.runExtendedCommand(cmd("deleteday", d2), meter);
			assertTrue(((String) logger.runExtendedCommand(cmd("countday", d2), meter)).startsWith("Stations: T1 files: 0 bytes:0"));
			// Unlike TirtlLogger, an unknown name throws: the message is Enum.valueOf's for the
			// ExtendedCommand enum.
			assertEquals("No enum constant com.mibevia.tirtl.TirtlNetPollingLogger.ExtendedCommand.nosuch",
					assertThrows(IllegalArgumentException.class, () -> logger.runExtendedCommand(new String[] { "nosuch" }, meter)).getMessage());
		} finally {
			logger.disconnect();
		}
	}

	/**
	 * Builds the command as name, year, month and day, without zero padding, followed by any extra
	 * arguments.
	 */
	private static String[] cmd(String name, LocalDate day, String... more) {
		List<String> result = new ArrayList<>(List.of(name, "" + day.getYear(), "" + day.getMonthValue(), "" + day.getDayOfMonth()));
		result.addAll(List.of(more));
		return result.toArray(new String[0]);
	}

	@Test
	void aKeyTheServerDoesNotKnowFailsWithTheDriversOwnError() throws Exception {
		// A key whose public half is not in authorized_keys: the run still returns 0, and the
		// failure appears only as download_failed in the day log.
		Path other = home.resolve("other_rsa");
		KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(other.toString());

		assertEquals(0, tps.run(config(other), 1));
		assertTrue(tps.dayLog().contains("T1 1,1,download_failed,Device not responding to instructions"), tps.dayLog().toString());
	}
}
