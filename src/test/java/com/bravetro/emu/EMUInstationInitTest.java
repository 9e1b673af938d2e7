package com.bravetro.emu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.bravetro.emu.msg.DeviceType;
import com.bravetro.emu.msg.VehicleOther;

import geocounts.formats.io.RawTrafficDataFileTXTDecoder;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleRec;
import standins.EMUUnit;

/**
 * The EMU instation as main runs it (EMUInstationInit.exec): runinstation with two units of the
 * stand-in dialling in (one on the extended protocol, one not), then the other commands on what it
 * captured. The units' sessions end 10 s after their last packet, so the instation writes no GC
 * files here (createfile.* false); convertipdata runs the same save.
 */
@Timeout(60)
class EMUInstationInitTest {

	@TempDir
	static Path home;
	static int port;
	/**
	 * Each entry is one step of a unit's session: "> " lines are what the unit sent, "< " lines
	 * are the instation's answers.
	 */
	static List<String> extendedDialogue, plainDialogue;
	static String runOutput;
	/**
	 * The vehicle lines start with -1, and the decoded times are checked against this UTC date.
	 * For example, "-1 08:00:05.7" must come back as YESTERDAY at 08:00:05.700 UTC.
	 */
	static final LocalDate YESTERDAY = LocalDate.now(ZoneOffset.UTC).minusDays(1);

	/**
	 * Binding port 0 lets the system choose a free port. The socket is closed before the port
	 * number is returned, so the instation can bind that port itself.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The instation's config on a home: one port, everything under the home. */
	static File config(Path home, int port, String... more) throws IOException {
		// Every per-port key is prefixed with `tdcinstation.<port>.`, so the same home gives a
		// separate config for each port. The master switch file is `<home>/kill`, the file that
		// `runInstation` writes to stop the listener.
		List<String> lines = new ArrayList<>(List.of("tdcinstation.masterswitchfile=" + home.resolve("kill"), "tdcinstation.port=" + port,
				"tdcinstation." + port + ".logdir=" + home.resolve("logs"), "tdcinstation." + port + ".messagesdir=" + home.resolve("messages"),
				"tdcinstation." + port + ".gcdir=" + home.resolve("gc"), "tdcinstation." + port + ".createfile.normal=false",
				"tdcinstation." + port + ".createfile.rt=false"));
		// Extra lines go after the defaults.
		lines.addAll(Arrays.asList(more));
		// The file always ends with a newline and is named `config.properties`; the tests pass
		// this path back to `exec`.
		return Files.writeString(home.resolve("config.properties"), String.join("\n", lines) + "\n").toFile();
	}

	/** A unit file (and its vehicles file) of the stand-in. */
	static File unit(Path home, String name, String properties, String vehicles) throws IOException {
		Files.writeString(home.resolve(name + "-vehicles.txt"), vehicles);
		// The properties name the vehicles file relatively, as `<name>-vehicles.txt` beside it.
		return Files.writeString(home.resolve(name + ".properties"), properties + "\nvehicles=" + name + "-vehicles.txt\n").toFile();
	}

	static File extendedUnit(Path home) throws IOException {
		// The three vehicle lines become the three vehicles checked later. The second line (lane
		// 1, class index 1, 64, 1230) becomes channel 2 with 64 km/h, 12.3 m, and class 2 from
		// `class.1=2 2`. The third uses class index 2, and `class.2=3 3` gives it 3 axles.
		return unit(home, "extended", String.join("\n", "site=1001", "equipment=55501", "devicetype=0x23", "extended=true",
				"siteidentifier=TEST1", "description=Test site", "storecode=3", "lanes=1,1", "class.0=1 2", "class.1=2 2", "class.2=3 3",
				"firmware.versions=0x23:0x1083", "log=Power up", "bluetooth=A1B2C3D4E5F6 60", "environmental=215 40 1200 100"),
				"-1 08:00:01.2 0 0 87 450\n-1 08:00:05.7 1 1 64 1230\n-1 09:03:12.4 0 2 58 1650\n");
	}

	/**
	 * Runs the instation until it has spoken with the units, then stops it by its kill switch (and
	 * an interrupt, so that the test does not sit in its 10 s poll). Returns what it printed.
	 */
	static String runInstation(File config, int port, Runnable units) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// `System.out` is global to the process, so the original is kept and restored in the
		// finally block.
		PrintStream stdout = System.out;
		// Autoflush makes each printed line show up in `out` at once, which the wait loop below
		// depends on.
		System.setOut(new PrintStream(out, true));
		try {
			// `exec` with `runinstation` blocks until it stops, so it runs on its own thread while
			// this thread plays the units.
			Thread instation = new Thread(() -> {
				try {
					new EMUInstationInit().exec(new String[] { config.getPath(), "runinstation" });
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			instation.start();
			// Polls every 20 ms until the listener reports its port. Only the class-wide 60 s
			// timeout bounds this wait.
			while (!out.toString().contains("Started listening to " + port))
				Thread.sleep(20);
			// The units run on the caller's thread, and each `dialIn` returns once its session is
			// over.
			units.run();
			// `resolveSibling` on the config path gives `<home>/kill`, the file named by
			// `tdcinstation.masterswitchfile`.
			Files.writeString(config.toPath().resolveSibling("kill"), "");
			instation.interrupt();
			// Waits at most 10 s for the listener thread to end, then goes on either way.
			instation.join(10000);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	@BeforeAll
	static void captureTwoUnits() throws Exception {
		port = freePort();
		File config = config(home, port);
		File extended = extendedUnit(home);
		File plain = unit(home, "plain", String.join("\n", "site=2002", "equipment=77702", "devicetype=0x2B", "diagnostic=2",
				"extended=false", "storecode=1", "lanes=1", "class.0=1 2", "class.1=2 2", "badframe=true"),
				"-1 06:30:10.1 0 0 45 400\n-1 06:31:22.8 0 1 52 1100\n");
		// one after the other: a session is named by the millisecond its connection came in, and
		// both units dial from 127.0.0.1
		runOutput = runInstation(config, port, () -> {
			// These assignments are made on the test thread, inside `runInstation`, before it
			// returns.
			extendedDialogue = dial(extended);
			plainDialogue = dial(plain);
		});
	}

	/**
	 * Converts checked exceptions to RuntimeException because `Runnable.run` cannot throw them.
	 */
	static List<String> dial(File unit) {
		try {
			return EMUUnit.dialIn(port, unit);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static File messages() {
		// The instation files packets by the caller's IP address, and both units dial from
		// 127.0.0.1.
		return home.resolve("messages/127.0.0.1").toFile();
	}

	static List<Long> sessions() {
		// With `true` the session IDs come back ascending; `savedPacketsDecodeBackIntoTheSession`
		// checks that `false` gives the reverse.
		return new ConvertConversationToGCFormat(messages()).getSessionIDs(true);
	}

	/** What the command printed. */
	static String exec(String... args) throws Exception {
		// Same stdout capture as `runInstation`, but with no thread, since these commands return
		// by themselves.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			new EMUInstationInit().exec(args);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	void runinstationAnswersBothUnitsKeepsEachPacketAndStopsOnTheKillSwitch() throws Exception {
		// The extended session has 30 steps. Its two "packet 1" steps are two Vehicle packets, and
		// its letters Y and Z are answered according to the instruction sent before them.
		assertEquals(List.of("> packet 4, 60 bytes", "< XF", "> packet 6, 1252 bytes", "< WA", "> packet 17, 474 bytes", "< XB",
				"> packet 1, 48 bytes", "< XD", "> Y", "< XB", "> packet 1, 42 bytes", "< XD", "> Y", "< XB", "> Z",
				"> packet 13, 12 bytes", "< XF", "> packet 9, 16 bytes", "< XB", "> Z", "> packet 12, 44 bytes", "< XN", "> Y", "< XM", "> Z",
				"> packet 14, 16 bytes", "< XQ", "> Y", "< XO", "> Z"), extendedDialogue);
		// The plain unit's last packet is a broken frame, and the instation answers it with
		// nothing.
		assertEquals(List.of("> packet 4, 60 bytes", "< XF", "> packet 6, 1252 bytes", "< XB", "> packet 1, 46 bytes", "< XD", "> Y",
				"< XB", "> Z", "> bad frame, packet 9, 11 bytes", "< (no answer)"), plainDialogue);

		// Cutting everything up to the first '_' drops the session ID and keeps
		// "<sequence>.<type>.dat". Both sessions' Connect and Configuration files therefore appear
		// twice. The count is 9 extended files plus 3 plain ones (Connect, Configuration, Vehicle)
		// = 12. The bad frame is not kept.
		List<String> files = Arrays.stream(messages().list()).map(n -> n.substring(n.indexOf('_') + 1)).sorted().collect(Collectors.toList());
		assertEquals(List.of("1.Connect.dat", "1.Connect.dat", "2.Configuration.dat", "2.Configuration.dat", "3.Extra_Configuration.dat",
				"3.Vehicle.dat", "4.Vehicle.dat", "5.Vehicle.dat", "6.Firmware_Version.dat", "7.Log.dat", "8.Bluetooth.dat",
				"9.Environmental.dat"), files);
		String log = Files.readString(home.resolve("logs").toFile().listFiles()[0].toPath());
		// The plain unit's bad frame is logged as a missing begin tag.
		assertTrue(log.contains("Packet missing begin tag"), log);

		assertTrue(runOutput.contains("Stopping"), runOutput);
		// Stopping rewrites the kill file with a stop line. After that, binding the same port
		// again must succeed, which shows the listener released it.
		assertTrue(Files.readString(home.resolve("kill")).startsWith("42 Stopped at"));
		// the listener let go of its port
		new ServerSocket(port).close();
	}

	@Test
	void listsessionsPrintsEachSessionAndItsTime() throws Exception {
		List<Long> sessions = sessions();
		assertEquals(2, sessions.size());
		// The arguments after the command are the port and the caller's folder name.
		String out = exec(home.resolve("config.properties").toString(), "listsessions", Integer.toString(port), "127.0.0.1");
		// Each session prints one line: its millisecond ID, a space, then the same instant in ISO
		// 8601.
		assertEquals(sessions.get(0) + " " + RawFmtUtils.ISO8601_format(sessions.get(0)) + "\n"
				+ sessions.get(1) + " " + RawFmtUtils.ISO8601_format(sessions.get(1)) + "\n", out);
	}

	@Test
	void convertsessionWritesTheSessionAsOneGCFileBesideTheKillSwitch() throws Exception {
		long extended = extendedSession();
		// One session ID converts only that session; the output file is named `<id>.txt` and is
		// written into `home`.
		String out = exec(home.resolve("config.properties").toString(), "convertsession", Integer.toString(port), "127.0.0.1", Long.toString(extended));
		File file = home.resolve(extended + ".txt").toFile();
		assertEquals("Printed 3 vehicles to " + file.getAbsolutePath() + "\n", out);
		RawTrafficData data = RawTrafficDataFileTXTDecoder.loadFromFile(file, true);
		assertEquals("55501", data.header.S.SN.toString().trim());
		assertEquals(3, data.numberOfObservations());
		// The session ID is kept in the station's extra fields of the GC header.
		assertEquals(Long.toString(extended), data.header.S.SE.stationXX.get("sessionid"));
	}

	/** A range that holds no session gives an empty file, not an exception. */
	@Test
	void convertsessionOfARangeWithoutSessionsWritesAnEmptyFile() throws Exception {
		// 1000 and 2000 are epoch milliseconds, long before any session, so nothing falls in the
		// range. The file is named after the range's start.
		String out = exec(home.resolve("config.properties").toString(), "convertsession", Integer.toString(port), "127.0.0.1", "1000", "2000");
		File file = home.resolve("1000.txt").toFile();
		assertEquals("Printed 0 vehicles to " + file.getAbsolutePath() + "\n", out);
		assertEquals(0, RawTrafficDataFileTXTDecoder.loadFromFile(file, true).numberOfObservations());
	}

	@Test
	void convertipdataSavesEverySessionAsDailyFilesOfItsStation() throws Exception {
		Path out = Files.createDirectories(home.resolve("gcout"));
		// The last argument is the output folder for the daily files.
		String printed = exec(home.resolve("config.properties").toString(), "convertipdata", Integer.toString(port), "127.0.0.1", out.toString());
		// The 5 vehicles are the extended unit's 3 plus the plain unit's 2.
		assertTrue(printed.endsWith("Completed Sessions: 2 from: 127.0.0.1 vehicles: 5\n"), printed);

		// The daily file names use yyyyMMdd followed by 0000, e.g. "TEST1_<yyyyMMdd>0000_0.TXT".
		String day = YESTERDAY.toString().replace("-", "") + "0000";
		RawTrafficData extended = RawTrafficDataFileTXTDecoder.loadFromFile(out.resolve("TEST1_" + day + "_0.TXT").toFile(), true);
		assertEquals("55501", extended.header.S.SN.toString().trim());
		assertEquals("Test site", extended.header.S.SL.station.get(StationLabelElementField.description).trim());
		assertEquals("HI_TRAC_EMU3_PRIMARY", extended.header.S.SE.station.get(EquipmentStationElementField.countertype));
		List<VehicleRec> vehicles = extended.observations();
		assertEquals(3, vehicles.size());
		// Traced from the vehicles file line "-1 08:00:05.7 1 1 64 1230": lane 1 and class index
		// 1.
		VehicleRec second = vehicles.get(1);
		assertEquals(YESTERDAY.atTime(8, 0, 5, 700_000_000).toInstant(ZoneOffset.UTC).toEpochMilli(), second.getTime());
		assertEquals(2, second.channelID);
		assertEquals(64.0, second.speedKph);
		assertEquals(12.3, second.lengthMeters);
		assertEquals(2, second.otherClassifications.vclassType[0]);
		assertEquals(3, vehicles.get(2).naxles);
		// the day's quarter-hour tallies count its vehicles, per channel
		RawTrafficData recentDay = RawTrafficDataFileTXTDecoder.loadFromFile(out.resolve("TEST1_recentday.TXT").toFile(), true);
		// Ten values: five quarter hours from 08:00 to 09:00 times two channels. The 08:00 quarter
		// holds one vehicle on each channel, and the 09:00 quarter holds the 09:03 vehicle on the
		// first channel.
		assertEquals(List.of(1.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0), recentDay.tallies().stream()
				.map(t -> t.values.get(TrafficMonitoringTallyFieldNamespace.motorized)).collect(Collectors.toList()));

		// the station without the extended protocol: its number is the site number, and its
		// records carry the speed that its Configuration's store code names
		RawTrafficData plain = RawTrafficDataFileTXTDecoder.loadFromFile(out.resolve("2002_" + day + "_0.TXT").toFile(), true);
		assertEquals("HI_TRAC_AQM2_MASTER", plain.header.S.SE.station.get(EquipmentStationElementField.countertype));
		// The plain station is filed under its site number 2002 because it sent no site
		// identifier.
		assertEquals(List.of(45.0, 52.0), plain.observations().stream().map(v -> v.speedKph).collect(Collectors.toList()));
		// The plain records carry no length, so it reads as 0.0.
		assertEquals(0.0, plain.observations().get(0).lengthMeters);
	}

	/** A unit whose lane 0 is unused: the header numbers its lane 1 channel 1, and its vehicles go there. */
	@Test
	void vehiclesTakeTheChannelThatTheHeaderGivesTheirLane(@TempDir Path other) throws Exception {
		// Uses its own port and temp folder, so the shared home keeps exactly two sessions for the
		// other tests.
		int otherPort = freePort();
		File config = config(other, otherPort);
		// `lanes=0,1` leaves lane 0 unused; the unit's single vehicle is on lane 1.
		File unit = unit(other, "lane1", String.join("\n", "site=3003", "equipment=88803", "devicetype=0x2B", "extended=false",
				"storecode=1", "lanes=0,1", "class.0=1 2"), "-1 07:00:00.0 1 0 50 400\n");
		runInstation(config, otherPort, () -> {
			try {
				EMUUnit.dialIn(otherPort, unit);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// This home holds a single session, so the first ID is the one just made.
		long session = new ConvertConversationToGCFormat(other.resolve("messages/127.0.0.1").toFile()).getSessionIDs(true).get(0);
		exec(config.getPath(), "convertsession", Integer.toString(otherPort), "127.0.0.1", Long.toString(session));
		RawTrafficData data = RawTrafficDataFileTXTDecoder.loadFromFile(other.resolve(session + ".txt").toFile(), true);
		// The header's channel IDs are checked as a list: exactly one channel, numbered 1.
		assertEquals(List.of(1), data.header.S.getAllChannels().stream().map(ChannelData::getChannelID).collect(Collectors.toList()));
		assertEquals(1, data.observations().get(0).channelID);
	}

	static long extendedSession() throws Exception {
		// Only the extended unit sends an Extra_Configuration packet, so only its session has one.
		for (long session : sessions())
			if (new ConvertConversationToGCFormat(messages()).getSessionData(session).extra_configuration != null)
				return session;
		// Reached only if neither session has an Extra_Configuration.
		throw new AssertionError("no extended session");
	}

	@Test
	void savedPacketsDecodeBackIntoTheSession() throws Exception {
		ConvertConversationToGCFormat convert = new ConvertConversationToGCFormat(messages());
		long extendedID = extendedSession();
		EMUSessionData extended = convert.getSessionData(extendedID);
		assertEquals(1001, extended.connect.Site_number);
		assertEquals(55501, extended.connect.Equipment_number);
		assertEquals(4.2, extended.connect.getVolts());
		assertEquals("TEST1", extended.getStationNumber());
		assertEquals("1", extended.configuration.getClassID(0));
		assertEquals(3, extended.configuration.Class_number_of_axles[2]);
		assertTrue(extended.configuration.Lane8[1].isConfigured());
		assertTrue(extended.extra_configuration.Lane16[0].Store_code.length);
		assertEquals(DeviceType.HI_TRAC_EMU3_PRIMARY, extended.firmware_version.processors.get(0).Device_type);
		// the Vehicle files are read in the folder's order: by serial number, the header's plus the place in the packet
		List<VehicleOther> vehicles = new ArrayList<>(extended.vehicleother);
		// Sorting by serial number restores the order in which the unit recorded the vehicles.
		vehicles.sort((a, b) -> Long.compare(a.getSerialNumber(), b.getSerialNumber()));
		VehicleOther first = vehicles.get(0);
		// The first vehicle, "08:00:01.2" on lane 0 with class index 0, splits into minute 0,
		// second 1 and tenth 2.
		assertEquals(List.of(0, 0, 0, 1, 2, 87, 450), List.of(first.Lane_number, first.Class_index, first.Minute, first.Second,
				first.Time_10th, first.SpeedKph, first.LengthCm));
		assertEquals(List.of(1L, 2L, 3L), vehicles.stream().map(VehicleOther::getSerialNumber).collect(Collectors.toList()));
		assertEquals(2, vehicles.get(2).Class_index);

		// There are exactly two sessions, so whichever is not the extended one is the plain one.
		long plainID = sessions().get(0) == extendedID ? sessions().get(1) : sessions().get(0);
		EMUSessionData plain = convert.getSessionData(plainID);
		assertEquals(DeviceType.HI_TRAC_AQM2_MASTER, plain.connect.getDeviceType());
		assertTrue(plain.connect.Diagnostic_code.Low_Battery);
		assertEquals("2002", plain.getStationNumber());
		assertEquals(0, plain.errors);
		assertEquals(List.of(45, 52), plain.vehicleother.stream().map(v -> v.SpeedKph).collect(Collectors.toList()));

		List<Long> descending = new ArrayList<>(sessions());
		descending.sort((a, b) -> Long.compare(b, a));
		// Passing `false` gives the same IDs in descending order.
		assertEquals(descending, convert.getSessionIDs(false));
	}

	/** The saved frame of the packet type in the session. */
	static byte[] frame(long session, String type) throws IOException {
		File[] files = messages().listFiles();
		// Sorting by name puts a session's packets in sequence order. For the extended session the
		// first Vehicle file is its 4th packet, which holds two vehicles (checked at 333).
		Arrays.sort(files);
		// A file matches when its name starts with the session ID followed by '_' and ends with
		// the packet type.
		for (File f : files)
			if (f.getName().startsWith(session + "_") && f.getName().endsWith("." + type + ".dat"))
				return Files.readAllBytes(f.toPath());
		throw new AssertionError("no " + type);
	}

	static String reply(DownloadDataConversation conversation, byte[] message) throws Exception {
		// `receive` returns the reply bytes for one incoming message; an empty array means no
		// answer.
		return new String(conversation.receive(null, message), StandardCharsets.US_ASCII);
	}

	@Test
	void theDialogueAnswersEachPacketAndLetterByTheLastInstruction() throws Exception {
		long extendedID = extendedSession();
		// Built with nulls so that it can be driven directly, without a socket or a listener.
		DownloadDataConversation conversation = new DownloadDataConversation(null, null, null);
		assertEquals("XF", reply(conversation, frame(extendedID, "Connect")));
		assertEquals("WA", reply(conversation, frame(extendedID, "Configuration")));
		assertEquals("XB", reply(conversation, frame(extendedID, "Extra_Configuration")));
		// XB was the last instruction, so this Y gets no reply, and the Vehicle frame that follows
		// is still answered with XD.
		assertEquals("", reply(conversation, new byte[] { 'Y' }), "a Y after XB gets nothing");
		assertEquals("XD", reply(conversation, frame(extendedID, "Vehicle")));
		assertEquals(2, conversation.getVehicles().size());
		assertEquals("XB", reply(conversation, new byte[] { 'Y' }));
		assertEquals("", reply(conversation, new byte[] { 'Z' }));
		assertEquals("XN", reply(conversation, frame(extendedID, "Bluetooth")));
		assertEquals("XM", reply(conversation, new byte[] { 'Y' }));
		assertEquals("XQ", reply(conversation, frame(extendedID, "Environmental")));
		assertEquals("XO", reply(conversation, new byte[] { 'Y' }));
		assertEquals("", reply(conversation, new byte[] { 'Y' }), "after XO a Y gets nothing");
		assertEquals("XB", reply(conversation, frame(extendedID, "Log")));
		assertEquals("XF", reply(conversation, frame(extendedID, "Firmware_Version")));

		byte[] bad = frame(extendedID, "Log");
		// With its first byte replaced, the Log frame no longer parses, and it gets the same empty
		// answer as a bad frame.
		bad[0] = 0x55;
		assertEquals("", reply(conversation, bad));

		// a unit that cannot send its oldest vehicle data (Protocol_support bit 1) is refused
		byte[] connect = frame(extendedID, "Connect");
		// Bytes 8 and 9 hold Protocol_support; zeroing both clears bit 1 along with every other
		// bit.
		connect[8] = 0;
		connect[9] = 0;
		// A new conversation, so the refusal comes from this Connect alone.
		assertThrows(EMUInstationPortListener.ProtocolItemNotSupported.class, () -> reply(new DownloadDataConversation(null, null, null), connect));

		// without the extended protocol (bit 15) the Configuration is answered with XB
		connect[8] = (byte) 0xFF;
		// With 0xFF and 0x7F, bit 1 is set again and bit 15 stays clear.
		connect[9] = 0x7F;
		DownloadDataConversation plain = new DownloadDataConversation(null, null, null);
		assertEquals("XF", reply(plain, connect));
		assertEquals("XB", reply(plain, frame(extendedID, "Configuration")));
		// An empty message gives an empty reply rather than an exception.
		assertArrayEquals(new byte[0], plain.receive(null, new byte[0]));
	}
}
