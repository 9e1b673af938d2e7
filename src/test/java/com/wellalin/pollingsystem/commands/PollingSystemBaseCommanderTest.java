/*
 * Drives PollingSystemBaseCommander.run, the interactive console, with a script fed through
 * System.in, and captures everything it prints. config writes a FILE-store tps.cfg and a
 * devices.txt of rows built by row, then reads them as mode 3 does. session shortens the real-time
 * watchdog to one cycle and blocks stdin until that cycle has ended. perLine and prompts then
 * split the captured text at each prompt, so index i holds line i's output or the prompt shown
 * before it. Devices are simulated by local folders, sockets or servers from the standins package.
 * Both standard streams are restored after each test, since session replaces them.
 */
package com.wellalin.pollingsystem.commands;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfig;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfigFileReader;
import com.wellalin.pollingsystem.db.LoggerPriorityEnum;
import com.wellalin.traffic.common.TimeUtils;

import geocounts.traffic.formats.RawTrafficDataFilename;
import standins.SmartSensorHDDevice;

/**
 * The interactive console (run mode 3) reading a script of lines from standard input, on a temp
 * home read as mode 3 reads it (FILE store), with the simulated device.
 */
class PollingSystemBaseCommanderTest {

	/**
	 * Group 1 captures the place shown in the prompt, such as "/" or "/ST1". A place containing
	 * spaces would not match.
	 */
	private static final Pattern PROMPT = Pattern.compile("tps:(/\\S*)\\$ ");

	@TempDir
	Path home;
	/**
	 * Captured when the test instance is made, before any session swaps the streams, so
	 * restoreStandardStreams can put the originals back.
	 */
	private final InputStream stdin = System.in;
	private final PrintStream stdout = System.out;

	@AfterEach
	void restoreStandardStreams() {
		System.setIn(stdin);
		System.setOut(stdout);
	}

	/** A devices.txt row: station, device, format, time zone, address, port, remote folder, device specific. */
	private static String row(String station, String device, String format, String tz, String ip, String port, String remote, String specific) {
		// A row of 22 comma-separated fields. Station, device, format, time zone, address, port,
		// remote folder and device specific go at positions 3 to 6, 13 to 15 and 17, and every
		// other field is fixed.
		return String.join(",", "true", "X", station, device, format, tz, "X", "S/N", "X", "X", "5", "1",
				ip, port, remote, "X", specific, "X", "X", "X", "X", "X");
	}

	/** A simulated device reading the given folder. */
	private static String simulated(String id, Path remote) {
		// Only the remote folder matters to transmetricrandom; time zone, address and port are
		// left as X.
		return row(id, id, "transmetricrandom", "X", "X", "X", remote.toString(), "X");
	}

	private Path remoteWith(String name, String... files) throws IOException {
		// Each file holds "data of <name>", so a downloaded copy can be checked by its content.
		Path remote = Files.createDirectories(home.resolve("remote").resolve(name));
		for (String file : files)
			Files.writeString(remote.resolve(file), "data of " + file);
		return remote;
	}

	/** Writes the home's config/tps.cfg and config/devices.txt, and reads them as mode 3 does. */
	private TrafficLoggerPollingSystemConfig config(String... rows) throws Exception {
		Files.createDirectories(home.resolve("config"));
		File cfg = Files.writeString(home.resolve("config/tps.cfg"), "pollingsystem.connectionstore=FILE\n").toFile();
		// The first line is a heading: the ls test sees ST1 as its first listed entry.
		Files.writeString(home.resolve("config/devices.txt"), "heading\n" + String.join("\n", rows) + "\n");
		return new TrafficLoggerPollingSystemConfigFileReader().read(home.toFile(), cfg, LoggerPriorityEnum.normal);
	}

	/**
	 * Runs a human-readable session on the lines and returns all it printed. The real-time
	 * watchdog ends after its first cycle, and the lines are given only once it has ended, so it
	 * never checks a connection that the lines start.
	 */
	private String session(TrafficLoggerPollingSystemConfig config, String... lines) throws Exception {
		CountDownLatch watchdogEnded = new CountDownLatch(1);
		// One-unit cycle, so the watchdog reaches the kill switch at once.
		config.REALTIME_MAIN_THREAD_CYCLE_LENGTH = 1;
		// Returning true stops the watchdog after the cycle. The latch is released on the first
		// call, and later calls leave it at zero.
		config.killSwitch = deleteOnRead -> {
			watchdogEnded.countDown();
			return true;
		};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush, so everything printed is in bytes when run returns.
		PrintStream out = new PrintStream(bytes, true, UTF_8);
		// The trailing newline ends the last script line. After it, end of input ends the session,
		// as theSessionEndsAtExitOrAtTheEndOfInput shows.
		System.setIn(new FilterInputStream(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(UTF_8))) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				try {
					// Every array read waits up to 10 seconds for the latch. Once it is released,
					// await returns at once.
					if (!watchdogEnded.await(10, TimeUnit.SECONDS))
						throw new IOException("the real-time watchdog did not end");
				}
				catch (InterruptedException e) {
					throw new IOException(e);
				}
				return super.read(b, off, len);
			}
		});
		System.setOut(out);
		PollingSystemBaseCommander.run(config, true, out);
		return bytes.toString(UTF_8);
	}

	/** What each line of the script printed, in order: the text between its prompt and the next. */
	private static List<String> perLine(String out) {
		// The limit -1 keeps a trailing empty piece. parts[0] is the text printed before the first
		// prompt and is dropped, so result index i is what script line i printed.
		String[] parts = PROMPT.split(out, -1);
		List<String> result = new ArrayList<String>();
		for (int i = 1; i < parts.length; i++)
			result.add(parts[i]);
		return result;
	}

	/** The place each prompt showed, in order: the one shown before line i is at i. */
	private static List<String> prompts(String out) {
		List<String> result = new ArrayList<String>();
		Matcher m = PROMPT.matcher(out);
		// For example, after "ls", "cd ST1", prompts.get(2) is "/ST1", the prompt shown before the
		// third line.
		while (m.find())
			result.add(m.group(1));
		return result;
	}

	@Test
	void linesRunTheirCommandsWithParametersAndHelpListsThem() throws Exception {
		// A bare "cd" prints its usage, which must come before help's "Commands:" listing.
		String out = session(config(), "cd nosuch", "cd", "help", "exit");

		assertTrue(out.contains("tps:/$ "), out);
		// The command ran with its parameter.
		assertTrue(out.contains("Entry not registered: nosuch"), out);
		// Without its argument the command's usage is printed, before help's listing begins.
		String beforeHelp = out.substring(0, out.indexOf("Commands:"));
		assertTrue(beforeHelp.contains("Missing argument"), out);
		assertTrue(beforeHelp.contains("Example: cd 123456"), out);

		String help = out.substring(out.indexOf("Commands:"));
		assertTrue(help.contains("exit - Leave the console"), help);
		assertTrue(help.contains("ls - "), help);
		assertTrue(help.contains("stationcommands:"), help);
		// download must sit under the stationcommands heading, not among the general commands.
		assertTrue(help.indexOf("download - Download all available files from the current device") > help.indexOf("stationcommands:"), help);
		assertTrue(help.contains("Example: download true"), help);
		assertTrue(help.contains("Note: The default value for delete is false"), help);
	}

	@Test
	void theSessionEndsAtExitOrAtTheEndOfInput() throws Exception {
		// Nothing after exit is read, so "cd afterexit" never runs.
		assertFalse(session(config(), "exit", "cd afterexit").contains("afterexit"));

		// With no exit, the session still runs the last line before the input ends.
		String out = session(config(), "cd last");
		assertTrue(out.contains("Entry not registered: last"), out);
	}

	/** ls, cd, dir, a command the driver does not offer, download, ls -c and disconnect. */
	@Test
	void anOperatorSelectsTheSimulatedDeviceDownloadsItsFilesAndDisconnects() throws Exception {
		Path remote = remoteWith("ST1", "a.txt", "b.txt");
		TrafficLoggerPollingSystemConfig config = config(simulated("ST1", remote));

		// Line indexes: 0 ls, 1 cd, 2 dir, 3 settime, 4 download, 5 ls -c, 6 disconnect, 7 ls -c.
		String out = session(config, "ls", "cd ST1", "dir", "settime", "download", "ls -c", "disconnect", "ls -c", "exit");
		List<String> lines = perLine(out);
		List<String> prompts = prompts(out);

		assertTrue(lines.get(0).startsWith("ST1 ") && lines.get(0).contains(" transmetricrandom "), out);
		assertTrue(lines.get(1).contains("ST1:Connection successful"), out);
		assertEquals("/ST1", prompts.get(2), out);
		assertTrue(lines.get(2).contains("ST1:Remote file: a.txt") && lines.get(2).contains("ST1:Remote file: b.txt"), out);
		// The driver's own error is printed and the session goes on.
		assertTrue(lines.get(3).contains("ST1, Function not available: setDateTime"), out);

		// Downloads land in home/temp/<station>, and the console prints the absolute path.
		Path landed = home.resolve("temp/ST1/a.txt");
		assertTrue(lines.get(4).contains("ST1:File downloaded: " + landed.toFile().getAbsolutePath()), out);
		assertEquals("data of a.txt", Files.readString(landed));
		assertEquals("data of b.txt", Files.readString(home.resolve("temp/ST1/b.txt")));

		assertTrue(lines.get(5).contains("Connected to: ST1"), out);
		// After disconnect the prompt is back at "/", and ls -c prints nothing.
		assertEquals("/", prompts.get(7), out);
		assertEquals("", lines.get(7).trim(), out);
	}

	/** A SmartSensor HD over TCP: info from the device, dir lists the days missing since 1 January, remote its error. */
	@Test
	void anOperatorQueriesASmartSensorHDOverTcp() throws Exception {
		// key=value lines read by the device. The serial HD21-7 also feeds the expected file name
		// below through its hashCode.
		Path data = Files.writeString(home.resolve("sensor.txt"), "id=21\nserial=HD21-7\nunits=metric\ninterval=900\nlanes=North:3\n");
		// "0" lets the device take a free port, read back with port().
		SmartSensorHDDevice device = SmartSensorHDDevice.start("0", data.toFile());
		try {
			TrafficLoggerPollingSystemConfig config = config(row("SSHD", "SSHD", "smartsensorHD", "UTC", "127.0.0.1", Integer.toString(device.port()), "X", "X"));

			List<String> lines = perLine(session(config, "cd SSHD", "info", "dir", "remote status", "exit"));

			assertTrue(lines.get(0).contains("SSHD:Connection successful"), lines.get(0));
			assertTrue(lines.get(1).contains("SSHD:Station id: 21") && lines.get(1).contains("SSHD:Serial number: HD21-7")
					&& lines.get(1).contains("SSHD:Engineering units: METRIC"), lines.get(1));
			GregorianCalendar yesterday = TimeUtils.newCalendar();
			TimeUtils.resetMidnight(yesterday);
			yesterday.add(Calendar.DATE, -1);
			// One file per day from 1 January to yesterday. For example, on 10 February
			// DAY_OF_YEAR is 41, so 40 names are expected, counted as the split's pieces minus
			// one.
			int daysThisYear = TimeUtils.newCalendar().get(Calendar.DAY_OF_YEAR) - 1;
			assertEquals(daysThisYear, lines.get(2).split("SSHD:Remote file: ", -1).length - 1, lines.get(2));
			// On 1 January no file is listed, so the check for yesterday's name is skipped.
			assertTrue(daysThisYear == 0 || lines.get(2).contains("SSHD:Remote file: " + RawTrafficDataFilename.create("SSHD", yesterday, "HD21-7".hashCode())), lines.get(2));
			assertTrue(lines.get(3).contains("SSHD, Function not available: runExtendedCommand"), lines.get(3));
		}
		finally {
			// Stopped in finally so the device's port is closed even when an assertion fails.
			device.stop();
		}
	}

	/** ping, validate and checkdatafile work on the register without selecting a device. */
	@Test
	void pingValidateAndCheckdatafileReportOnTheRegisteredDevices() throws Exception {
		Path remote = remoteWith("ST1");
		// GONE points at a folder that is never created, so every check of it fails.
		TrafficLoggerPollingSystemConfig config = config(simulated("ST1", remote), simulated("GONE", home.resolve("remote/missing")));
		// Two files that an outside poller left in ST1's folder, one on 2021/01/11 and one a day later.
		SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
		// One minute past local midnight, so the time stamp falls on that day. y.txt is 24 hours
		// later and counts for the next day, which is why only 1 file is found.
		long onThatDay = day.parse("2021/01/11").getTime() + 60000;
		Path landed = Files.createDirectories(home.resolve("temp/ST1"));
		Files.writeString(landed.resolve("x.txt"), "x").toFile().setLastModified(onThatDay);
		Files.writeString(landed.resolve("y.txt"), "y").toFile().setLastModified(onThatDay + 24 * 3600 * 1000L);

		// None of these lines selects a device; each takes the id as its argument.
		List<String> lines = perLine(session(config, "ping ST1", "ping GONE", "validate", "checkdatafile ST1 2021/01/11"));

		assertTrue(lines.get(0).contains("ST1:Connection successful"), lines.get(0));
		assertTrue(lines.get(1).contains("GONE:No response: GONE"), lines.get(1));
		assertTrue(lines.get(2).contains("ST1:Connection successful") && lines.get(2).contains("GONE:Connection failed"), lines.get(2));
		assertTrue(lines.get(3).contains("ST1:1 files found for date 2021/01/11"), lines.get(3));
	}

	@Test
	void pingAndCheckdatafileOfAnUnregisteredIdSayItIsNotRegistered() throws Exception {
		List<String> lines = perLine(session(config(), "ping nosuch", "checkdatafile nosuch 2021/01/11"));

		assertTrue(lines.get(0).contains("Entry not registered: nosuch"), lines.get(0));
		assertTrue(lines.get(1).contains("Entry not registered: nosuch"), lines.get(1));
	}

	@Test
	void realtimeStartOnADeviceWithoutARealtimeClassPrintsItsErrorAndTheSessionGoesOn() throws Exception {
		TrafficLoggerPollingSystemConfig config = config(simulated("ST1", remoteWith("ST1")));

		// rtsx's output is not checked; ls at index 3 shows the session carried on after the
		// failed start.
		List<String> lines = perLine(session(config, "rts ST1", "rtsi", "rtsx ST1", "ls"));

		assertTrue(lines.get(0).contains("Format not recognized: transmetricrandom"), lines.get(0));
		assertTrue(lines.get(1).contains("No current real time connections"), lines.get(1));
		assertTrue(lines.get(3).startsWith("ST1 "), lines.get(3));
	}

	/**
	 * A realtime session is found again by the device id typed, in any case, though the device's
	 * station id differs, on the snaps driver, the only one with a realtime class.
	 */
	@Test
	void realtimeSessionsAreFoundByTheDeviceIdTyped() throws Exception {
		// A device that takes the connection and sends nothing.
		try (ServerSocket device = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			// Station Site7 differs from device SNP7; the messages carry the station id. The
			// connection is completed by the socket's backlog of 10 even though accept is never
			// called.
			TrafficLoggerPollingSystemConfig config = config(row("Site7", "SNP7", "snaps", "UTC", "127.0.0.1", Integer.toString(device.getLocalPort()), "X", "X"));

			// snp7 and SNP7 reach the same session, so the second rts starts nothing new. rtsx
			// Snp7 ends it, and the last rtsi lists none.
			List<String> lines = perLine(session(config, "rts snp7", "rts SNP7", "rtsi", "rtsx Snp7", "rtsi"));

			assertTrue(lines.get(0).contains("Site7:Connection successful"), lines.get(0));
			// Started once, listed under the device id.
			String[] table = lines.get(2).trim().split("\\R");
			// Two lines before the single session row.
			assertEquals(3, table.length, lines.get(2));
			assertTrue(table[2].startsWith("SNP7,true,"), lines.get(2));
			assertTrue(lines.get(4).contains("No current real time connections"), lines.get(4));
		}
	}

	/** The trafficorder and viper drivers: cd connects, the rest prints the driver's own "not available". */
	@Test
	void trafficorderAndViperConnectAndAnswerTheirOtherCommandsWithNotAvailable() throws Exception {
		// Port 0 for a free port; the unit's own output goes into a buffer that is never read.
		try (ServerSocket unit = standins.TrafficorderDevice.start(0, new PrintStream(new ByteArrayOutputStream()))) {
			// VP1 has no address or port and still connects, as lines.get(4) shows.
			TrafficLoggerPollingSystemConfig config = config(row("TO1", "TO1", "trafficorder", "X", "127.0.0.1", Integer.toString(unit.getLocalPort()), "X", "X"),
					row("VP1", "VP1", "viper", "X", "X", "X", "X", "X"));

			List<String> lines = perLine(session(config, "cd TO1", "info", "dir", "remote status", "cd VP1", "info", "download"));

			assertTrue(lines.get(0).contains("TO1:Connection successful"), lines.get(0));
			assertTrue(lines.get(1).contains("TO1, Function not available: getLoggerStatus"), lines.get(1));
			assertTrue(lines.get(2).contains("TO1, Function not available: getDataFilesWaiting"), lines.get(2));
			assertTrue(lines.get(3).contains("TO1, Function not available: runExtendedCommand"), lines.get(3));
			assertTrue(lines.get(4).contains("VP1:Connection successful"), lines.get(4));
			assertTrue(lines.get(5).contains("VP1, Function not available: getLoggerStatus"), lines.get(5));
			assertTrue(lines.get(6).contains("VP1, Function not available: getDataFilesWaiting"), lines.get(6));
		}
	}

	/** culway over TCP: the station's listing, status and clock, and the commands its driver lacks. */
	@Test
	void culwayListsDownloadsReportsItsStatusAndSetsItsClock() throws Exception {
		Path data = Files.writeString(home.resolve("culway.txt"), "station=HW1\ndirection=NB\nsite=Test site\nlanes=2\nfirmware=WIM V4.1\n"
				+ "memory=100\n$ 1 1 2026-12-14 08:00:01.25 1 360 2 97 820 760\n");
		// Created before the download, which writes under home/temp.
		Files.createDirectories(home.resolve("temp"));
		// try-with-resources closes the device and its port when the test ends.
		try (standins.CulwayDevice station = standins.CulwayDevice.start(data.toFile(), 0)) {
			TrafficLoggerPollingSystemConfig config = config(row("HW1", "HW1N", "culway", "UTC", "127.0.0.1", Integer.toString(station.port()), "X", "X"));

			List<String> lines = perLine(session(config, "cd HW1N", "dir", "info", "settime 2026/12/14 09:15:00", "getsetup", "download",
					"remote help", "remote status", "setunits m", "setid HW2"));

			assertTrue(lines.get(0).contains("HW1:Connection successful"), lines.get(0));
			// The listed name is date and time, "Culway", station and "Unknown", with the .CRD
			// extension.
			Matcher name = Pattern.compile("HW1:Remote file: (\\d{4}-\\d\\d-\\d\\d \\d\\dh\\d\\dm\\d\\ds Culway HW1 Unknown\\.CRD)").matcher(lines.get(1));
			assertTrue(name.find(), lines.get(1));
			// the HEAD text, the clock (DATE) and the free memory of MFREE: 100k less the one record's 1k
			assertTrue(lines.get(2).contains("HW1:Memory free: 99,000"), lines.get(2));
			assertTrue(lines.get(2).contains("HW1:CULWAY WIM V4.1") && lines.get(2).contains("* SC=HW1 NB, SITE=Test site, LANES=2"), lines.get(2));
			assertTrue(lines.get(2).contains("HW1:Logger time: "), lines.get(2));
			// getsetup gives the DATE reply: the clock that settime set
			assertTrue(lines.get(4).contains("2026-12-14  0915:0"), lines.get(4));
			assertTrue(lines.get(5).contains("HW1:File downloaded: "), lines.get(5));
			assertTrue(lines.get(6).contains("HW1N, Function not available: getExtendedCommandHelp"), lines.get(6));
			assertTrue(lines.get(7).contains("HW1N, Function not available: runExtendedCommand"), lines.get(7));
			assertTrue(lines.get(8).contains("HW1N, Function not available: setEngineeringUnits"), lines.get(8));
			assertTrue(lines.get(9).contains("HW1N, Function not available: setStationId"), lines.get(9));
			// The device records each command in order of arrival. This pins which commands cd,
			// dir, info, settime, getsetup and download send: settime as a DATE then a TIME
			// command. The commands the driver lacks send nothing.
			assertEquals(List.of("HEAD", "HEAD", "DATE", "MFREE", "DATE2026-12-14", "TIME09:15:00", "DATE", "MLIST S2"),
					station.received());
		}
	}

	/** comscan lists a socat pty named to the serial library. */
	@Test
	void comscanListsThePortsOfTheSerialLibrary() throws Exception {
		boolean socat = false;
		// Searches each PATH folder for an executable named socat.
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
			socat |= new File(dir, "socat").canExecute();
		// Without socat the test is skipped, not failed.
		assumeTrue(socat, "socat is not installed: comscan not tested");

		Path port = home.resolve("ttyTPS0");
		// socat links two ptys to each other and names them home/ttyTPS0 and home/ttyTPS1.
		Process pair = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + home.resolve("ttyTPS1")).start();
		try {
			// Polls every 20 ms for up to 10 seconds until the link appears.
			for (long end = System.currentTimeMillis() + 10000; !Files.exists(port) && System.currentTimeMillis() < end;)
				Thread.sleep(20);
			// The library reads the names on each port lookup.
			System.setProperty("gnu.io.rxtx.SerialPorts", port.toString());

			List<String> lines = perLine(session(config(), "comscan"));

			assertTrue(lines.get(0).contains("Found port: " + port), lines.get(0));
		}
		finally {
			// In finally, so later tests see neither the property nor the socat process.
			System.clearProperty("gnu.io.rxtx.SerialPorts");
			pair.destroy();
		}
	}

	/** A progress line starts with '\r'; the lines after it have their time stamps again. */
	@Test
	void theLinesAfterAProgressLineKeepTheirTimeStamps() throws Exception {
		// The human-readable output of the console; the drivers built so far report no progress.
		Constructor<?> human = Class.forName(PollingSystemBaseCommander.class.getName() + "$HumanReadableOutputConsole").getDeclaredConstructor(PrintStream.class);
		// The console class is reached by its binary name with "$", and its constructor is opened
		// through reflection.
		human.setAccessible(true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PollingSystemConsoleCommand.PollingSystemOutputConsole console = (PollingSystemConsoleCommand.PollingSystemOutputConsole) human.newInstance(new PrintStream(bytes, true, UTF_8));

		// The progress value 40 prints as "\rProgress: 40%" with no time stamp. The next message
		// must still get one.
		console.printData(EnumLanguage.SYS_PROGRESS, null, null, 40L);
		console.printData(EnumLanguage.SYS_CONNECTION_SUCCESSFUL, null, null, null);

		String[] lines = bytes.toString(UTF_8).split(System.lineSeparator());
		assertEquals("\rProgress: 40%", lines[0]);
		assertTrue(lines[1].matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d Connection successful"), lines[1]);
	}

	/** A Hestia station over TCP: dir lists the memory and yesterday's statistics, download lands them; info, and what the driver does not offer. */
	@Test
	void anOperatorReadsAHestiaStationOverTcp() throws Exception {
		File data = Files.writeString(home.resolve("hestia.txt"), "id=007\n1,1,3,11,2026,6,40,0,0,3,3,5,202,1000,70,410,130,0,0,0,0,0,0,0,0,0,55,75,72,0,0,0,0,0,0,0,0,0\n").toFile();
		// Landing folder of station 7; the station id is zero-padded to six digits.
		Path station = Files.createDirectories(home.resolve("temp/ST000007/DATA"));
		java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneOffset.UTC);
		java.time.format.DateTimeFormatter mmdd = java.time.format.DateTimeFormatter.ofPattern("MMdd");
		// Statistics files for the last 13 days, named F121 plus MMdd plus ".007", already landed.
		// Today's file is the only new one; its name is stat.
		for (int k = 1; k <= 13; k++)
			Files.writeString(station.resolve("F121" + today.minusDays(k).format(mmdd) + ".007"), "landed before");
		String stat = "F121" + today.format(mmdd) + ".007";
		try (ServerSocket device = standins.HestiaDevice.start(data, 0, false)) {
			TrafficLoggerPollingSystemConfig config = config(row("7", "7", "hestia", "UTC", "127.0.0.1", Integer.toString(device.getLocalPort()), "X", "X"));

			// Line indexes: 0 cd, 1 dir, 2 download, 3 info, 4 remote, 5 settime, 6 setunits, 7
			// setid.
			List<String> lines = perLine(session(config, "cd 7", "dir", "download", "info", "remote status", "settime", "setunits m", "setid 5", "exit"));

			assertTrue(lines.get(0).contains("7:Connection successful"), lines.get(0));
			// dir lists one memory file, named by eight digits then "07.MEM", and today's
			// statistics file.
			assertTrue(lines.get(1).matches("(?s).*7:Remote file: \\d{8}07\\.MEM.*") && lines.get(1).contains("7:Remote file: " + stat), lines.get(1));
			assertEquals(17046, Files.size(station.resolve(stat)));
			File[] mem = station.toFile().listFiles((dir, name) -> name.endsWith(".MEM"));
			java.time.LocalDate y = today.minusDays(1);
			// The download lands exactly one memory file. Its record's date fields come back as
			// yesterday's month, day and year.
			assertEquals(1, mem.length);
			assertTrue(Files.readString(mem[0].toPath()).startsWith("1,1," + y.getMonthValue() + "," + y.getDayOfMonth() + "," + y.getYear() + ",6,40,0,0,3,3,"));
			assertTrue(lines.get(4).contains("7, Function not available: runExtendedCommand"), lines.get(4));
			assertTrue(lines.get(5).contains("7, Function not available: setDateTime"), lines.get(5));
			assertTrue(lines.get(6).contains("7, Function not available: setEngineeringUnits"), lines.get(6));
			assertTrue(lines.get(7).contains("7, Function not available: setStationId"), lines.get(7));
		}
	}
}
