/*
 * Tests the `peekadr` and `peekwim` polling drivers against a local device served over TCP and,
 * when socat is present, over a pseudo-terminal pair. It then checks what the configured posting
 * class and realtime observer write from the `.bin` files that land in temp, and the rules of the
 * tally file converter. A local station server may be started and its URL published through the
 * `CLOUD` system property. Each test registers what it starts in `closing`, and `stop` clears both
 * system properties and closes everything in that list after each test.
 */
package com.caldelio.adr.polling;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.deus.wim.peek.PEEKBinaryReader;
import com.deus.wim.peek.PeekFile;
import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.geocounts.fileconverters.PEEKBINConverter;
import com.wellalin.geocounts.fileconverters.TrafficCountConverterRegistry;
import com.wellalin.geocounts.fileconverters.TrafficServerFileConverterFactory;
import com.wellalin.pollingsystem.PollingHome;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfig;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfigFileReader;
import com.wellalin.pollingsystem.db.LoggerPriorityEnum;

import geocounts.traffic.formats.VehicleTallyRec;
import gov.dorrira.pollingsystem.GDOTGCRealtimeReportWriter;
import standins.PeekADRDevice;
import standins.TrafficServer;

/**
 * The peekadr and peekwim drivers against the PEEK ADR stand-in, with the GDOT posting and
 * realtime writer on the landed .bin files; then the PEEK converter's rules. Each TCP request waits
 * the connection's 2 s cycle.
 */
@Timeout(120)
class PeekADRPollingLoggerTest {
	/**
	 * System property that holds the station server's base URL. The tests set it and `stop` clears
	 * it.
	 */
	private static final String CLOUD = "com.wellalin.traffic.connectorapi.cloud";

	@TempDir
	Path home;
	/**
	 * Collects the stop actions of devices, servers and processes started by a test; they run in
	 * insertion order after the test.
	 */
	private final List<AutoCloseable> closing = new ArrayList<>();
	/**
	 * An ISO date (yyyy-MM-dd). Dropping the dashes gives the yyyyMMdd used in the landed file
	 * names.
	 */
	private final String yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString();

	@AfterEach
	void stop() throws Exception {
		// Both properties are process-wide, so they are cleared to keep them from reaching the
		// next test.
		System.clearProperty(CLOUD);
		System.clearProperty("gnu.io.rxtx.SerialPorts");
		for (AutoCloseable c : closing)
			c.close();
	}

	/** Two lanes, hourly tallies, yesterday and today; the vehicles of the first hour are in today's file from 00:00:05. */
	private File deviceData() throws Exception {
		// Each vehicle line reads as time, lane, speed and a decimal value; `site` and `password`
		// must match the polling rows.
		return Files.writeString(home.resolve("peek.txt"), String.join("\n", "site=T24", "password=1234", "lanes=2", "interval=60", "days=1",
				"00:00:01,1,50,4.0", "00:00:05,1,60,4.0", "00:40:00,2,70,5.0", "13:00:00,2,80,5.0", "")).toFile();
	}

	private PeekADRDevice device(String where) throws Exception {
		// The argument is where the device listens: "0" means a free TCP port, and the other form
		// is a serial device path.
		PeekADRDevice d = PeekADRDevice.start(where, deviceData());
		closing.add(d::stop);
		return d;
	}

	/** The Traffic Server stand-in with station T24 (channels 0 and 1, 55 mph) in its service gdot. */
	private void trafficServer() throws Exception {
		Path stations = Files.createDirectories(home.resolve("ts/gdot/stations"));
		// Station T24 maps channels 0 and 1 with speed 55. The posting later copies these into its
		// direction and speed-limit lines.
		Files.writeString(stations.resolve("T24.json"), "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-84.4,33.7]},"
				+ "\"properties\":{\"stationid\":\"T24\",\"transmetricid\":24,\"rfc\":1,\"monitype\":2,\"locations\":["
				+ "{\"transmetricid\":24,\"channelid\":0,\"lane\":1,\"dirfrom\":5,\"dirto\":1,\"speed\":55,\"purpose\":0},"
				+ "{\"transmetricid\":24,\"channelid\":1,\"lane\":1,\"dirfrom\":1,\"dirto\":5,\"speed\":55,\"purpose\":0}]}}");
		TrafficServer ts = TrafficServer.start(0, home.resolve("ts").toFile(), "demo", "demo");
		closing.add(ts::stop);
		// Points the code that reads `CLOUD` at the server's actual port.
		System.setProperty(CLOUD, "http://127.0.0.1:" + ts.getListeningPort());
	}

	private static String row(String device, String format, int port, String commport, String password) {
		// Without a TCP port, the host and port columns become "X", so the entry relies on its
		// commport column.
		return String.join(",", "true", "X", "T24", device, format, "X", "X", "X", "X", "X", "5", "1", port > 0 ? "127.0.0.1" : "X",
				port > 0 ? Integer.toString(port) : "X", "X", "X", "X", "X", "X", password, commport, "9600", "X", "X", "download", "gdot", "peek");
	}

	/** The GDOT posting into gdot/p1/bound and the realtime observer (peekadr only) into realtime; one thread, as both devices land the same file names in temp. */
	private String gdotConfig() throws Exception {
		Files.createDirectories(home.resolve("gdot/p1/bound"));
		Files.createDirectories(home.resolve("realtime"));
		// A single polling thread, because both devices land files with the same names in temp.
		// The observer is limited to device type `peekadr`.
		return String.join("\n", "pollingsystem.numberofthreads=1", "pollingsystem.clientid=gdot",
				"pollingsystem.postclass=gov.dorrira.pollingsystem.GDOTGCPollingFilePosting",
				"pollingsystem.gcpollingfileposting.home=" + home.resolve("gdot"), "pollingsystem.gcpollingfileposting.client.gdot=p1",
				"pollingsystem.observer.0.classname=gov.dorrira.pollingsystem.GDOTGCRealtimeReportWriter",
				"pollingsystem.observer.0.device_type=peekadr", "pollingsystem.observer.0.init_param=" + home.resolve("realtime"), "");
	}

	@Test
	void aPollLandsYesterdaysFilesAndTheGDOTWritersTurnTheBinIntoGCFiles() throws Exception {
		PeekADRDevice adr = device("0");
		PeekADRDevice wim = device("0");
		trafficServer();
		PollingHome tps = new PollingHome(home);
		File cfg = tps.config(gdotConfig(), row("ADR24", "peekadr", adr.port(), "X", "1234"), row("WIM24", "peekwim", wim.port(), "X", "1234"));

		// The second argument is passed straight to `PollingHome.run`; 0 means the run finished
		// without error.
		assertEquals(0, tps.run(cfg, 1));
		String name = "T24----------" + yesterday.replace("-", "") + "-0000000-";
		// The same base name with the suffix 10.bin is the tally file, and with 00.pvr it is the
		// vehicle file (see 484).
		File bin = home.resolve("temp/" + name + "10.bin").toFile();
		PeekFile landed = new PEEKBinaryReader().loadPeekFile(bin, false);
		assertEquals("T24", landed.siteID);
		// Hour 0, lane index 0 holds the 00:00:01 and 00:00:05 vehicles (50 and 60), giving count
		// 2 and mean speed 55. The 13:00:00 vehicle on lane 2 is hour 13, lane index 1.
		assertEquals(2, landed.counts[0][0]);
		assertEquals(55, landed.speeds[0][0]);
		assertEquals(1, landed.counts[13][1]);
		// peekwim lands the pair: the .pvr holds the four vehicles, 8 bytes each
		assertEquals(32, home.resolve("temp/" + name + "00.pvr").toFile().length());
		assertTrue(tps.dayLog().contains("ADR24 1,1,files,1"), tps.dayLog().toString());
		// The WIM entry reports both landed files, joined by '|'.
		assertTrue(tps.dayLog().stream().anyMatch(l -> l.startsWith("WIM24 2,1,retrieved," + name + "10.bin|" + name + "00.pvr|")), tps.dayLog().toString());

		// posting: metric, channels from 0, the last (empty) hour left out, the station's directions and limits
		String posted = Files.readString(home.resolve("gdot/p1/bound/ADR24_recentpacket.TXT"));
		assertTrue(posted.contains("FU\tmetric") && posted.contains("SC\t0\te\t1") && posted.contains("SLC\t0\tspeedlimit\t55.0"), posted);
		// This is hour 0 on channel 0: count 2.0 and speed 55.0, the figures traced at 480.
		assertTrue(posted.contains("C\t" + yesterday + "T00:00:00.000Z\t0\t2.0\t55.0"), posted);
		// Two channels per hour, so 46 count lines means 23 hours; the empty last hour is left
		// out.
		assertEquals(46, posted.lines().filter(l -> l.startsWith("C\t")).count());
		assertTrue(Files.exists(home.resolve("gdot/p1/bound/WIM24_recentpacket.TXT")));
		// the observer: US units, so the counter's speeds are mph
		String realtime = Files.readString(home.resolve("realtime/ADR24_recentpacket.TXT"));
		// Here the counter's 55 is read as mph and written as 55 × 1.609344 = 88.51392.
		assertTrue(realtime.contains("FU\tuscustomary") && realtime.contains("\t0\t2.0\t88.51392"), realtime);
		// The observer is configured for `peekadr` only, so the WIM entry gets no realtime file.
		assertFalse(Files.exists(home.resolve("realtime/WIM24_recentpacket.TXT")));

		// the files were marked read
		assertEquals(0, tps.run(cfg, 1));
		// The second run finds no new files because the first run marked them read.
		assertTrue(tps.dayLog().contains("ADR24 1,1,files,0"), tps.dayLog().toString());
	}

	@Test
	void aQuickPollOverTheSerialLineLandsTodaysFileAndPostsItWithoutTheTrafficServer() throws Exception {
		boolean socat = false;
		// Looks for an executable `socat` in each PATH entry; without one, the test is skipped
		// instead of failing.
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
			socat |= new File(dir, "socat").canExecute();
		assumeTrue(socat, "socat is not installed");
		// the serial library locks a port by its file name, machine-wide
		Path port = home.resolve("ttyI24a" + ProcessHandle.current().pid());
		// This end goes to the device; the other link, `port`, is the one the polling system
		// opens.
		Path deviceEnd = home.resolve("ttyI24b" + ProcessHandle.current().pid());
		// socat joins two raw pseudo-terminals with echo off and links them at the two paths.
		Process pair = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + deviceEnd).start();
		closing.add(pair::destroy);
		// Waits at most 10 s for socat to create both links.
		for (long end = System.currentTimeMillis() + 10000; !(Files.exists(port) && Files.exists(deviceEnd)) && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		device(deviceEnd.toString());
		// Makes the serial library list the linked path as a port.
		System.setProperty("gnu.io.rxtx.SerialPorts", port.toString());
		// Binds a free port and closes it at once, so `CLOUD` names a port with nothing listening.
		// That produces the ConnectException checked below.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty(CLOUD, "http://127.0.0.1:" + closed.getLocalPort());
		}
		PollingHome tps = new PollingHome(home);
		File cfg = tps.config(gdotConfig(), row("COM24", "peekadr", 0, port.toString(), "1234"));

		assertEquals(0, tps.run(cfg, 5));
		// Only the quick-poll folder is read here, and exactly one file must land there.
		File[] landed = home.resolve("temp/quickpoll").toFile().listFiles();
		assertEquals(1, landed.length);
		PeekFile today = new PEEKBinaryReader().loadPeekFile(landed[0], false);
		// The landed file starts at today's UTC midnight, in epoch milliseconds.
		assertEquals(LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), today.start);
		// the Traffic Server is down: the file is written all the same, with the error
		String posted = Files.readString(home.resolve("gdot/p1/bound/COM24_recentpacket.TXT"));
		assertTrue(posted.contains("FE\t[java.net.ConnectException]"), posted);
		// The station ID is still written as an extra field even though the lookup failed.
		assertTrue(posted.contains("SLX\ttrafficserver\tT24"), posted);
	}

	@Test
	void theConsoleListsAndDownloadsAndAWrongPasswordListsNothing() throws Exception {
		PeekADRDevice adr = device("0");
		PollingHome tps = new PollingHome(home);
		// BAD24 reaches the same device with password 99 instead of 1234.
		File cfg = tps.config("", row("ADR24", "peekadr", adr.port(), "X", "1234"), row("BAD24", "peekadr", adr.port(), "X", "99"));
		TrafficLoggerPollingSystemConfig config = new TrafficLoggerPollingSystemConfigFileReader().read(home.toFile(), cfg, LoggerPriorityEnum.normal);
		String[] said = PollingHome.console(config, "cd ADR24", "dir", "info", "remote status", "settime", "download", "disconnect",
				"cd BAD24", "dir", "disconnect", "exit");

		String name = "T24----------" + yesterday.replace("-", "") + "-0000000-10.bin";
		// 168 bytes = the 24-byte header + 24 hourly intervals × 2 lanes × 3 bytes, following the
		// layout that `bin` writes.
		assertTrue(said[2].contains("Remote file: " + name + "|168"), said[2]);
		assertTrue(said[3].contains("Function not available: getLoggerStatus"), said[3]);
		assertTrue(said[4].contains("Function not available: runExtendedCommand"), said[4]);
		assertTrue(said[5].contains("Function not available: setDateTime"), said[5]);
		// Splitting on the phrase gives one more part than it has occurrences, so this requires
		// exactly one download.
		assertEquals(1, said[6].split("File downloaded: ").length - 1, said[6]);
		assertEquals(168, home.resolve("temp/" + name).toFile().length());
		// With the wrong password the listing shows no remote files.
		assertFalse(said[9].contains("Remote file"), said[9]);
	}

	/** A tally file of site S1 on 2024-05-01: hourly, two lanes, the counts and speeds given per interval and lane. */
	private File bin(int[][] countsAndSpeeds) throws Exception {
		// A 24-byte header, then 3 bytes per lane for each interval, with two lanes; three
		// intervals make 24 + 18 = 42 bytes.
		ByteBuffer b = ByteBuffer.allocate(24 + 3 * countsAndSpeeds.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		// The header is the 16-byte site field, then year (short), month, day, interval minutes,
		// lane count, and the interval count as a short.
		b.put("PEEKS1\0\0\0\0\0\0\0\0\0\0".getBytes(UTF_8)).putShort((short) 2024).put((byte) 5).put((byte) 1).put((byte) 60).put((byte) 2)
				.putShort((short) countsAndSpeeds.length);
		for (int[] i : countsAndSpeeds)
			b.putShort((short) i[0]).put((byte) i[1]).putShort((short) i[2]).put((byte) i[3]);
		return Files.write(home.resolve("S1.bin"), b.array()).toFile();
	}

	@Test
	void theConverterNamesItsChannelsStripsTheLastEmptyHourAndReadsMphForUS() throws Exception {
		// Hour 0: lane 1 has 3 vehicles at 40. Hour 1: lane 2 has 1 vehicle at 30. Hour 2 is
		// empty.
		File in = bin(new int[][] {{3, 40, 0, 0}, {0, 0, 1, 30}, {0, 0, 0, 0}});
		PEEKBINConverter converter = (PEEKBINConverter) new TrafficServerFileConverterFactory().newConverter(TrafficCountConverterRegistry.peek_3000_tally.name());
		assertTrue(converter.canConvert(in));
		// The device's text data file is not accepted as a tally file.
		assertFalse(converter.canConvert(deviceData()));

		// convert: channels from 1, every hour kept
		assertEquals("S1_202405010000_" + "S1".hashCode() + ".TXT", converter.convert(in, home.toFile(), converter.createOptions(), null));
		// The name is built from the site, the file's day followed by 0000, and the site's
		// `String.hashCode()`.
		String gc = Files.readString(home.resolve("S1_202405010000_" + "S1".hashCode() + ".TXT"));
		assertTrue(gc.contains("C\t2024-05-01T00:00:00.000Z\t1\t3.0\t40.0") && gc.contains("C\t2024-05-01T01:00:00.000Z\t2\t1.0\t30.0"), gc);
		// The empty last hour is kept, with count 0.0 and a null speed written as \N.
		assertTrue(gc.contains("C\t2024-05-01T02:00:00.000Z\t2\t0.0\t\\N"), gc);

		PEEKBinaryReader reader = new PEEKBinaryReader();
		// Three boolean flags follow the reader and the loaded file; the case built here numbers
		// channels from 0, and its speed is checked at 583.
		WellalinPRNData us = PEEKBINConverter.createGeocountsFile("S1.bin", reader, reader.loadPeekFile(in, false), true, false, true);
		List<VehicleTallyRec> tallies = us.tallies();
		// 3 hours × 2 lanes = 6 tallies, minus the empty last hour's 2, leaves 4.
		assertEquals(4, tallies.size());
		assertEquals(0, tallies.get(0).channelID);
		// Lane 1's first-hour speed of 40 comes back as 40 × 1.609344.
		assertEquals(40 * 1.609344, tallies.get(0).values.values().toArray(new Double[0])[1], 1e-9);
		assertEquals("S1", reader.getStationId(in));
	}

	@Test
	void theObserverTakesItsDirectoryAloneOrWithAConfig() throws Exception {
		Path out = Files.createDirectories(home.resolve("out"));
		new GDOTGCRealtimeReportWriter().init(out.toString());
		// A directory followed by '|' and more text is also accepted.
		new GDOTGCRealtimeReportWriter().init(out + "|Hga Tp +B");
		// A directory that does not exist makes `init` throw.
		Exception e = assertThrows(Exception.class, () -> new GDOTGCRealtimeReportWriter().init(home.resolve("none").toString()));
		assertTrue(e.getMessage().startsWith("Directory does not exist"), e.getMessage());

		// written into the directory, the station left out when the lookup fails
		GDOTGCRealtimeReportWriter writer = new GDOTGCRealtimeReportWriter();
		writer.init(out.toString());
		// No station lookup is given, so the file is written with an error line; 7 comes back as
		// `tpscallid`.
		writer.writeGCFile(bin(new int[][] {{1, 50, 0, 0}}), null, null, null, new double[2], 7, null);
		String gc = Files.readString(out.resolve("S1_recentpacket.TXT"));
		assertTrue(gc.contains("FE\tgetStations not set") && gc.contains("SEX\ttpscallid\t7"), gc);
	}
}
