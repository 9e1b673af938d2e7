/*
 * Runs the canoga driver through the polling system, in poll mode 1 and console mode 3, against
 * CanogaDevice over TCP and over a socat pty pair, and checks the frame format, checksum and
 * end-of-message rules directly. Every device and socat process started goes into the started list
 * and is closed after each test, and System.in, System.out and the RXTX port property are
 * restored. config() writes devices rows built by row(); console() feeds typed lines through
 * System.in and returns the captured output. Decoded files, FHWA class files and the registry
 * under logs/temp/canoga are compared with values traced from DEVICE.
 */
package com.quamemex.canoga.polling;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.MessageEndList;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystem;

import standins.CanogaDevice;

/**
 * The canoga driver run by the polling system (mode 1) and its console (mode 3), against the
 * Canoga stand-in over TCP and over a socat pty pair, and its frame rules.
 */
@Timeout(120)
class CanogaLoggerTest {

	/**
	 * A unit with three stored hourly bins, pair A's bounds 25,35 mph and 20,40 ft; each bin's
	 * record takes 64 characters.
	 */
	private static final String DEVICE = String.join("\n", "address=1F", "serial=C924-77", "firmware=C924 V3.12", "units=E",
			"interval=60", "speedbounds.A=25,35", "speedbounds.B=30,40", "lengthbounds.A=20,40",
			"lengthbounds.B=20,40", "fault.2=0000A2C4,1,2",
			"bin=51.0,44;1,2,3;4,5,6|10.2,50;0,0,1;1,0,0",
			"bin=20.0,47;0,9,1;7,2,1|0,0;0,0,0;0,0,0",
			"bin=2.0,52;3,4,5;12,0,0|4.0,55;1,1,1;2,1,0", "");

	@TempDir
	Path home;
	/**
	 * Closed in order after each test, so socat is destroyed before its device is closed.
	 */
	private final List<AutoCloseable> started = new ArrayList<>();
	/**
	 * Collects what the polling system reports instead of throwing, so each test decides whether
	 * errors matter.
	 */
	private final List<String> errors = new ArrayList<>();
	private final InputStream stdin = System.in;
	private final PrintStream stdout = System.out;

	@AfterEach
	void stop() throws Exception {
		System.setIn(stdin);
		System.setOut(stdout);
		System.clearProperty("gnu.io.rxtx.SerialPorts");
		for (AutoCloseable c : started)
			c.close();
	}

	/** The unit's data; with a segment size each bin record goes out in parts of that many characters. */
	private File deviceData(String segmentSize) throws Exception {
		// A smaller segment size splits each 64-character record into more parts: 7 gives
		// ceil(64/7)=10 parts.
		return Files.writeString(home.resolve("canoga.txt"), DEVICE + "segmentsize=" + segmentSize + "\n").toFile();
	}

	/** The stand-in on TCP; returns its port. */
	private int tcpDevice() throws Exception {
		// Port 0 lets the device pick a free port.
		CanogaDevice device = CanogaDevice.start(deviceData("200"), 0);
		started.add(device);
		return device.port();
	}

	/**
	 * A socat pty pair with the stand-in on one end; returns the other, named to the serial library.
	 * The library locks a port by its file name, machine-wide, until it is closed: each test takes
	 * its own name, with the process id for runs side by side.
	 */
	private String serialDevice(String tag, String segmentSize) throws Exception {
		String name = tag + ProcessHandle.current().pid();
		boolean socat = false;
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
			socat |= new File(dir, "socat").canExecute();
		assumeTrue(socat, "socat is not installed: the serial line not tested");
		Path port = home.resolve(name), device = home.resolve(name + "d");
		Process pair = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + device).start();
		// Registered right away so socat is destroyed even if the device fails to start.
		started.add(pair::destroy);
		for (long end = System.currentTimeMillis() + 10000; !(Files.exists(port) && Files.exists(device)) && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		started.add(CanogaDevice.startSerial(deviceData(segmentSize), device.toString()));
		System.setProperty("gnu.io.rxtx.SerialPorts", port.toString());
		return port.toString();
	}

	/** A devices row: station, address, port, unit address, comm port, download format, then the optional columns. */
	private static String row(String station, String ip, String port, String unit, String comm, String format, String... more) {
		// The serial columns take the comm port and 9600 baud, and the line setting only when a
		// port is given; the trailing extra values fill the optional columns that follow download.
		List<String> cells = new ArrayList<>(List.of("true", "X", station, station, "canoga", "UTC", "X", "S/S@<_>N@<.txt>", "X", "X",
				"5", "1", ip, port, unit, "X", "X", "X", "X", "X", comm, "9600", comm.equals("X") ? "X" : "line", format, "download"));
		cells.addAll(List.of(more));
		return String.join(",", cells);
	}

	private File config(String... rows) throws Exception {
		Files.createDirectories(home.resolve("config"));
		Files.writeString(home.resolve("config/devices.txt"), "heading\n" + String.join("\n", rows) + "\n");
		return Files.writeString(home.resolve("config/tps.cfg"), "pollingsystem.connectionstore=FILE\npollingsystem.writetoscreen=false\n").toFile();
	}

	private int run(File config, int mode) {
		return new TrafficLoggerPollingSystem().doRun(
				new TrafficLoggerPollingSystem.CommandLineOptions(new String[] {config.getPath(), Integer.toString(mode)}),
				(context, th) -> errors.add(context + ": " + th));
	}

	/** The console (mode 3) on the lines typed; what it printed. */
	private String console(File config, String... lines) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// exit is appended so the console always ends and run returns.
		System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\nexit\n").getBytes(UTF_8)));
		// Autoflush keeps every printed line in the buffer before it is read.
		System.setOut(new PrintStream(bytes, true, UTF_8));
		assertEquals(0, run(config, 3));
		return bytes.toString(UTF_8);
	}

	/** The day log's lines, less the time of day. */
	private List<String> dayLog() throws Exception {
		File[] logs = home.resolve("logs").toFile().listFiles((dir, name) -> name.matches("\\d{8}\\.txt"));
		assertEquals(1, logs.length);
		// Each line is cut after its first space, removing the time of day so lines can be
		// compared whole.
		return Files.readAllLines(logs[0].toPath()).stream().map(l -> l.substring(l.indexOf(' ') + 1)).collect(Collectors.toList());
	}

	private static SimpleDateFormat utc(String pattern) {
		SimpleDateFormat result = new SimpleDateFormat(pattern);
		result.setTimeZone(TimeZone.getTimeZone("UTC"));
		return result;
	}

	@Test
	void pollOverTheSerialLineLandsTheDecodedFileItsRawCopyAndTheFhwaClasses() throws Exception {
		// 10 segments a bin: the segment number takes two digits
		String port = serialDevice("ttyI18p", "7");
		// Only the comm port is set, so the driver uses the serial line; fhwac4 asks for the .cls
		// class file as well.
		File config = config(row("CAN9", "X", "X", "X", port, "fhwac4"));

		assertEquals(0, run(config, 1));

		List<String> log = dayLog();
		assertTrue(log.contains("CAN9 1,1,files,1"), log.toString());
		assertTrue(log.contains("CAN9 1,1,completed"), log.toString());
		File[] landed = home.resolve("temp/CAN9").toFile().listFiles((dir, name) -> name.endsWith(".txt"));
		assertEquals(1, landed.length);
		List<String> decoded = Files.readAllLines(landed[0].toPath());
		assertTrue(decoded.containsAll(List.of("tm.unitaddr._=1F", "tm.serial._=C924-77", "r4.intmins._=60", "r5.occbin._=3",
				"xB.speedbins.A=25,35,", "xC.lengthbins.B=20,40,", "fa.hfst.2=0,0,0,0,10,2,12,4,", "fa.currfault.2=1")), decoded.toString());
		// the newest bin first; per pair: count, occupancy %, mean speed, length bins 0..2, speed bins 0..2
		List<String> records = decoded.subList(decoded.indexOf("--- DATA") + 1, decoded.size());
		assertEquals(3, records.size(), records.toString());
		String[] fields = records.get(0).split(",", 3);
		long newest = utc("yyyy/MM/dd HH:mm:ss.SSS").parse(fields[1]).getTime();
		// The newest bin's start falls 500 ms past an hour boundary, give or take 50 ms.
		assertEquals(500, newest % 3600000, 50, fields[1]);
		// Pair A: count 12, occupancy 2.0 read back as 1.961, speed 52, length bins 12,0,0, speed
		// bins 3,4,5; pair B follows with count 3.
		assertEquals("3,3,3,3,12.000,1.961,52.000,12,0,0,3,4,5,3.000,3.922,55.000,2,1,0,1,1,1", fields[2]);
		assertTrue(records.get(2).endsWith("3,3,3,3,15.000,50.980,44.000,4,5,6,1,2,3,1.000,10.196,50.000,1,0,0,0,0,1"), records.get(2));
		// The raw reply is kept next to the decoded file under a .canoga suffix.
		assertTrue(new File(landed[0].getPath() + ".canoga").exists());

		// FHWA: the oldest hour first, lane 1 (pair A) and 2 (B), the length bins as classes 1 to 3
		List<String> cls = Files.readAllLines(new File(landed[0].getPath() + ".cls").toPath());
		String zeros = "00000".repeat(10);
		SimpleDateFormat hour = utc("yyMMddHH");
		// Each line holds station and lane, the hour, then the count and three classes in five
		// digits each: the oldest hour's lane 1 reads 15 = 4+5+6 from its length bins, and the
		// hour before the newest gives 10 = 7+2+1.
		assertEquals(List.of(
				"C0000CAN901" + hour.format(newest - 7200000) + "00015000040000500006" + zeros,
				"C0000CAN902" + hour.format(newest - 7200000) + "00001000010000000000" + zeros,
				"C0000CAN901" + hour.format(newest - 3600000) + "00010000070000200001" + zeros,
				"C0000CAN902" + hour.format(newest - 3600000) + "00000000000000000000" + zeros,
				"C0000CAN901" + hour.format(newest) + "00012000120000000000" + zeros,
				"C0000CAN902" + hour.format(newest) + "00003000020000100000" + zeros), cls);

		// the registry: the start of the newest bin, the interval
		String registry = Files.readString(home.resolve("logs/temp/canoga/CAN9_.txt"));
		// The second field stays at the epoch and the third is the 60-minute interval.
		assertTrue(registry.startsWith(fields[1] + ",1970/01/01 00:00:00.000,60,"), registry);
		// No errors may have been reported at all.
		assertEquals(List.of(), errors);
	}

	/**
	 * With a registry and deleteAfterDownload false, the time since the last bin decides: within
	 * the hour the download fails, after 150 minutes the two newest bins are fetched.
	 */
	@Test
	void theRegistryLimitsTheNextDownloadToTheBinsSinceTheLast() throws Exception {
		String port = serialDevice("ttyI18r", "200");
		SimpleDateFormat sdf = utc("yyyy/MM/dd HH:mm:ss.SSS");
		Path registry = Files.createDirectories(home.resolve("logs/temp/canoga"));
		long now = System.currentTimeMillis();
		// Six comma-separated fields; only the first, the last bin's start, differs between the
		// two stations: 10 and 150 minutes ago.
		Files.writeString(registry.resolve("SOON_.txt"), sdf.format(now - 10 * 60000) + ",1970/01/01 00:00:00.000,60,2020/01/01 00:00:00.000,0,0");
		Files.writeString(registry.resolve("LATER_.txt"), sdf.format(now - 150 * 60000) + ",1970/01/01 00:00:00.000,60,2020/01/01 00:00:00.000,0,0");
		// The third extra column, false, is deleteAfterDownload.
		File config = config(row("SOON", "X", "X", "X", port, "X", "X", "X", "false"),
				row("LATER", "X", "X", "X", port, "X", "X", "X", "false"));

		assertEquals(0, run(config, 1));

		List<String> log = dayLog();
		// SOON fails because 10 minutes is under the 60-minute interval from its registry.
		assertTrue(log.stream().anyMatch(l -> l.startsWith("SOON ") && l.endsWith("Not enough time has passed since the last download (10 < 60 minutes)")), log.toString());
		// LATER is the second row, so its log line starts with 2.
		assertTrue(log.contains("LATER 2,1,completed"), log.toString());
		File[] landed = home.resolve("temp/LATER").toFile().listFiles((dir, name) -> name.endsWith(".txt"));
		List<String> decoded = Files.readAllLines(landed[0].toPath());
		assertEquals(2, decoded.size() - decoded.indexOf("--- DATA") - 1, decoded.toString());
		// The registry keeps its old start time after this download.
		assertTrue(Files.readString(registry.resolve("LATER_.txt")).startsWith(sdf.format(now - 150 * 60000)));
	}

	@Test
	void theConsoleOverTheSerialLine() throws Exception {
		File config = config(row("CANS", "X", "X", "X", serialDevice("ttyI18c", "200"), "X"));

		String out = console(config, "cd CANS", "dir", "download", "info", "getsetup", "remote help", "remote lastrec 2",
				"remote ^c,A", "setunits m", "remote ^u", "setid 2A", "remote w", "setid 123", "settime", "remote reset", "remote foo",
				"disconnect");

		File[] landed = home.resolve("temp/CANS").toFile().listFiles((dir, name) -> name.endsWith(".txt"));
		assertEquals(1, landed.length);
		// The file name between its fifth character and .txt is a time in milliseconds, the start
		// of the newest bin.
		String name = landed[0].getName().substring(5, landed[0].getName().length() - 4);
		assertTrue(out.contains("CANS:Remote file: " + name), out);
		assertTrue(out.contains("CANS:File downloaded: " + landed[0].getPath()), out);
		// The logger time printed is one hour after that start; EA00140028 and later EB1E28 carry
		// the length bounds 20,40 and speed bounds 30,40 as hex 0014,0028 and 1E,28.
		for (String line : List.of("CANS:Station id: 1F", "CANS:Serial number: C924-77", "CANS:Logger time: " + utc("yyyy/MM/dd HH:mm").format(Long.parseLong(name) + 3600000),
				"CANS:Configuration intmins=60", "CANS:lastrec: Gets the latest record in the Canoga",
				"  A: 12 1.96 52.00  B: 3 3.92 55.00", "  A: 10 20.00 47.00  B: 0 0.00 0.00",
				"CANS:EA00140028", "CANS:M", "CANS:Station id set to: 2A", "CANS:2A", "CANS, Bad response: 123",
				"CANS, Function not available: setDateTime", "CANS:ok", "because \"this.messageType\" is null"))
			assertTrue(out.contains(line), line + " not in " + out);
		// lastrec 2 prints only the two newest bins, so the oldest, with count 15 and occupancy
		// 50.98, is absent.
		assertFalse(out.contains("A: 15 50.98"), out);
	}

	@Test
	void overTcpAReplyShorterThanTheRequestEndsAtItsOwnEndAndAWrongAddressIsRefused() throws Exception {
		int port = tcpDevice();
		// The device answers address 1F only, so CANX, asking for 2B, gets no reply.
		File config = config(row("CANT", "127.0.0.1", "" + port, "1F", "X", "X"), row("CANX", "127.0.0.1", "" + port, "2B", "X", "X"));

		// The w reply is shorter than its request, and going back to CANT after CANX checks that
		// the failure did not break the connection.
		String out = console(config, "cd CANT", "remote w,0123456789", "cd CANX", "cd CANT", "remote ^b,B", "disconnect");

		assertTrue(out.contains("CANT:1F"), out);
		assertTrue(out.contains("Device not responding to instructions"), out);
		assertTrue(out.contains("CANT:EB1E28"), out);
	}

	/** The binning flags are the flag byte's bits 0 to 3: 02 sets the second one alone. */
	@Test
	void binningFlagsKeepTheirBitPlaces() throws Exception {
		CanogaConfiguration.r4_CanogaBinConfiguration r4 = new CanogaConfiguration().r4_binConfiguration;
		new CanogaConfigurationIO().toCanogaBinConfiguration("003C000000000000000002000003C0".getBytes(UTF_8), r4);
		assertTrue(Arrays.equals(new boolean[] {false, true, false, false}, r4.binEnabled), Arrays.toString(r4.binEnabled));
	}

	@Test
	void framesAndTheirEnd() throws Exception {
		// The built frame is compared with one assembled by hand.
		byte[] request = new CanogaMessage((byte) 0x1F, EnumCanogaMessageType.xB_GET_SPEED_BIN_BOUNDARIES, new byte[] {'A'}).toByteArray();
		byte[] expected = {'<', '0', 'A', 0x1F, '^', 'b', 'A', 0, 0, '>'};
		// The checksum is the XOR of every byte before it, sent as two uppercase hex digits; for
		// this frame it is 0x2F, giving '2','F'.
		byte cs = 0;
		for (int i = 0; i < 7; i++)
			cs ^= expected[i];
		expected[7] = (byte) String.format("%02X", cs).charAt(0);
		expected[8] = (byte) String.format("%02X", cs).charAt(1);
		assertTrue(Arrays.equals(expected, request), new String(request, UTF_8));

		// a reply: the type is echoed, the payload cut after it; a wrong checksum gives code 3
		byte[] reply = {'<', '0', 'D', 0x1F, '^', 'b', 'E', 'A', '1', '9', 0, 0, '>'};
		byte x = 0;
		for (int i = 0; i < 10; i++)
			x ^= reply[i];
		reply[10] = (byte) String.format("%02X", x).charAt(0);
		reply[11] = (byte) String.format("%02X", x).charAt(1);
		CanogaMessage decoded = new CanogaMessage();
		assertEquals(0, decoded.decodeMessage(reply));
		assertEquals("EA19", new String(decoded.getDataReceived(), UTF_8));
		// Flipping the low bit of the second checksum digit turns a good frame into code 3.
		reply[11] ^= 1;
		assertEquals(3, new CanogaMessage().decodeMessage(reply));

		// a reply ends at its own '>', not at the request's
		MessageEndList ends = new MessageEndList();
		ends.addSimpleEOMCondition(CanogaMessage.MESSAGE_TERMINATOR);
		List<Byte> received = new ArrayList<>();
		for (byte b : Arrays.copyOf(reply, 6))
			received.add(b);
		// Only the first six reply bytes have arrived, so no '>' of the reply has been seen yet.
		ends.update(received);
		byte[] longRequest = new byte[40];
		longRequest[39] = '>';
		// The 40-byte request ends in '>', yet the condition stays unmet: the request's own
		// terminator must not end the reply.
		assertNull(ends.isDone(longRequest, received.size()));
		for (byte b : Arrays.copyOfRange(reply, 6, reply.length))
			received.add(b);
		// The second call passes only the count of newly arrived bytes, and the reply's '>' is
		// among them.
		assertNotNull(ends.isDone(longRequest, reply.length - 6));
	}
}
