/*
 * Stand-in for a roadside EMU / HI-TRAC unit that dials into the EMU instation
 * (com.bravetro.emu.EMUInstationInit runinstation) over TCP and hands over its data in the TDP
 * protocol as the instation's code reads it.
 *
 *   java -cp "target/classes:target/lib/*" standins.EMUUnit <port> <unit file>
 *
 * connects once to 127.0.0.1:<port>, prints each packet sent and each answer, then hangs up.
 * Tests call EMUUnit.dialIn(port, unitFile) and read the transcript it returns.
 *
 * The unit file is a properties file (keys below); the vehicles file it names has one vehicle a
 * line: day (yyyy-MM-dd, or -N for N days before today, UTC), time HH:mm:ss.t, lane (0-7), class
 * index, speed km/h, length cm. Vehicles of one hour go in one Vehicle packet.
 *
 *   site, equipment           Connect's site and equipment numbers
 *   devicetype, firmware      Connect's device type id and packed firmware version (hex with 0x)
 *   battery, diagnostic       Connect's battery level (mV - 800) and diagnostic code
 *   extended                  true: Protocol_support bit 15, and an Extra_Configuration follows
 *   siteidentifier, description, latitude, longitude   the Extra_Configuration's texts
 *   storecode                 every configured lane's store code; the unit writes the speed (bit 0)
 *                             and length (bit 1) fields of its records, no other field
 *   lanes                     road configuration of lanes 0.. (0 unused, 1 LPL, 2 PLP, 3 LL)
 *   class.N                   class index N of the class table: "<class id> <axles>"
 *   vehicles                  the vehicles file, relative to the unit file
 *   firmware.versions         Firmware_Version entries "type:version,..." (hex with 0x)
 *   log                       the text of the Log packet
 *   bluetooth                 Bluetooth records "MAC12 rssi,..." (one packet, at the unit's time)
 *   environmental             "temperature*10 humidity voltage noise" of the Environmental packet
 *   badframe                  true: last, a frame that does not start with AC BA
 *
 * Frames: AC BA, packet type (u16), payload, checksum (u16, sum of the payload bytes), C3 AF;
 * u16 low byte first, u32 high byte first (TDPPacket.getInt2/getLong4), times as 6 bytes day,
 * month, year-2000, hour, minute, second. The unit sends Connect, then answers the instation's
 * two letters: XF with its Configuration, WA with its Extra_Configuration, XB with its next
 * Vehicle packet or 'Z', XD/XN/XQ with 'Y', XM/XO with 'Z'. Where it has no answer (after a 'Z',
 * or no reply) it sends its next own packet: Firmware_Version, Log, Bluetooth, Environmental.
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;

public class EMUUnit {
	private static final int CONNECT = 4, VEHICLE = 1, CONFIGURATION = 6, LOG = 9, BLUETOOTH = 12,
			FIRMWARE_VERSION = 13, ENVIRONMENTAL = 14, EXTRA_CONFIGURATION = 17;
	/** class table size: MAGIC_CLASS.LAST_ACTUAL.ID + 1 */
	private static final int CLASSES = 110;
	/** how long the unit waits for an answer */
	private static final int ANSWER_MS = 1500;
	/** pause after a 'Z' (which gets no answer), so the instation takes it as a message of its own */
	private static final int AFTER_LETTER_MS = 500;

	private final Properties unit;
	private final LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
	private final Deque<byte[]> vehiclePackets = new ArrayDeque<>();
	private final List<String> transcript = new ArrayList<>();
	private boolean configurationSent;

	private EMUUnit(Properties unit, File dir) throws IOException {
		this.unit = unit;
		String vehicles = unit.getProperty("vehicles");
		if (vehicles != null)
			vehiclePackets.addAll(vehiclePackets(Files.readAllLines(new File(dir, vehicles).toPath())));
	}

	public static void main(String[] args) throws Exception {
		for (String line : dialIn(Integer.parseInt(args[0]), new File(args[1])))
			System.out.println(line);
	}

	/** Dials 127.0.0.1:port once and plays the unit; returns what was sent ("> ") and received ("< "). */
	public static List<String> dialIn(int port, File unitFile) throws IOException, InterruptedException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(unitFile)) {
			p.load(in);
		}
		EMUUnit unit = new EMUUnit(p, unitFile.getAbsoluteFile().getParentFile());
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.setSoTimeout(ANSWER_MS);
			unit.converse(s.getInputStream(), s.getOutputStream());
		}
		return unit.transcript;
	}

	private void converse(InputStream in, OutputStream out) throws IOException, InterruptedException {
		Deque<byte[]> own = new ArrayDeque<>();
		own.add(frame(CONNECT, connect()));
		if (unit.getProperty("firmware.versions") != null) own.add(frame(FIRMWARE_VERSION, firmwareVersions()));
		if (unit.getProperty("log") != null) own.add(frame(LOG, unit.getProperty("log").getBytes(StandardCharsets.US_ASCII)));
		if (unit.getProperty("bluetooth") != null) own.add(frame(BLUETOOTH, bluetooth()));
		if (unit.getProperty("environmental") != null) own.add(frame(ENVIRONMENTAL, environmental()));
		if (Boolean.parseBoolean(unit.getProperty("badframe"))) {
			byte[] bad = frame(LOG, "bad".getBytes(StandardCharsets.US_ASCII));
			bad[0] = 0x55;
			own.add(bad);
		}
		byte[] next = own.poll();
		while (next != null) {
			send(out, next);
			if (next.length == 1 && next[0] == 'Z') {
				Thread.sleep(AFTER_LETTER_MS);
				next = own.poll();
				continue;
			}
			String answer = readAnswer(in);
			next = answer(answer);
			if (next == null)
				next = own.poll();
		}
	}

	/** What the unit sends on the instation's letters, or null when it has no answer. */
	private byte[] answer(String letters) throws IOException {
		if (letters == null) return null;
		switch (letters) {
			case "XF": if (configurationSent) return null;
				configurationSent = true;
				return frame(CONFIGURATION, configuration());
			case "WA": return frame(EXTRA_CONFIGURATION, extraConfiguration());
			case "XB": return vehiclePackets.isEmpty() ? new byte[] { 'Z' } : vehiclePackets.poll();
			case "XD": case "XN": case "XQ": return new byte[] { 'Y' };
			case "XM": case "XO": return new byte[] { 'Z' };
			default: return null;
		}
	}

	private void send(OutputStream out, byte[] data) throws IOException {
		transcript.add("> " + (data.length == 1 ? String.valueOf((char) data[0])
			: (data[0] == (byte) 0xAC ? "packet " : "bad frame, packet ") + (data[2] & 0xFF) + ", " + data.length + " bytes"));
		out.write(data);
		out.flush();
	}

	/** The instation's two letters, or null when it stays silent or hangs up. */
	private String readAnswer(InputStream in) throws IOException {
		byte[] letters = new byte[2];
		try {
			for (int n = 0; n < 2; n++) {
				int b = in.read();
				if (b < 0) return null;
				letters[n] = (byte) b;
			}
		} catch (SocketTimeoutException e) {
			transcript.add("< (no answer)");
			return null;
		}
		String result = new String(letters, StandardCharsets.US_ASCII);
		transcript.add("< " + result);
		return result;
	}

	private byte[] connect() {
		Payload p = new Payload();
		p.u16(hex("devicetype", "0x23"));
		p.u16(hex("firmware", "0x1083"));
		p.u16(Boolean.parseBoolean(unit.getProperty("extended")) ? 0xFFFF : 0x7FFF);
		p.u16(num("battery", 3400));
		p.u32(num("diagnostic", 0));
		p.u32(num("site", 1));
		p.u32(num("equipment", 1));
		p.u32(vehiclePackets.stream().mapToInt(v -> v.length).sum());
		p.u16(0).u16(0).u16(0);
		p.add(new byte[10]);
		p.time(now);
		p.time(now.minusDays(30));
		return p.toBytes();
	}

	private int[] lanes() {
		int[] result = new int[8];
		String[] lanes = unit.getProperty("lanes", "1").split(",");
		for (int i = 0; i < lanes.length && i < 8; i++)
			result[i] = Integer.parseInt(lanes[i].trim());
		return result;
	}

	private byte[] configuration() {
		Payload p = new Payload();
		int[] road = lanes();
		int storeCode = num("storecode", 0);
		for (int l = 0; l < 8; l++) p.u16(road[l] > 0 ? storeCode : 0);
		for (int l = 0; l < 8; l++) p.u16(0); // Lane_direction: north
		String[][] classes = new String[CLASSES][];
		for (int c = 0; c < CLASSES; c++) {
			String value = unit.getProperty("class." + c);
			classes[c] = value == null ? new String[] { "", "0" } : value.trim().split("\\s+");
		}
		for (int c = 0; c < CLASSES; c++) p.u16(Integer.parseInt(classes[c][1]));
		for (int c = 0; c < CLASSES; c++) p.text(classes[c][0], 8);
		for (int l = 0; l < 8; l++) p.u16(road[l] > 0 ? 3000 : 0); // Sensor_spacing mm
		for (int l = 0; l < 8; l++) p.u16(road[l] > 0 ? 200 : 0); // Loop_length cm
		for (int l = 0; l < 8; l++) p.u16(0); // Reverse_direction
		for (int l = 0; l < 8; l++) p.u16(road[l]);
		for (int l = 0; l < 8; l++) p.u16(road[l] > 0 ? 50 : 0); // Loop_sensitivity
		for (int l = 0; l < 8; l++) p.u16(road[l] > 0 ? 100 : 0); // Presence_time
		for (int l = 0; l < 8; l++) p.u16(road[l] > 0 ? 100 : 0); // Loop_correction_factor
		return p.toBytes();
	}

	private byte[] extraConfiguration() {
		Payload p = new Payload();
		int[] road = lanes();
		p.u16(466);
		p.text(unit.getProperty("latitude", ""), 16);
		p.text(unit.getProperty("longitude", ""), 16);
		p.text(unit.getProperty("description", ""), 80);
		p.text("127.0.0.1", 64);
		p.u16(0);
		p.u16(0);
		p.text(unit.getProperty("siteidentifier", ""), 16);
		p.time(now.minusDays(30));
		p.time(now.minusDays(30));
		int storeCode = num("storecode", 0);
		for (int l = 0; l < 8; l++) p.u32(road[l] > 0 ? storeCode : 0);
		for (int array = 0; array < 6; array++)
			for (int l = 0; l < 8; l++) p.u16(array == 4 ? road[l] : 0);
		for (int i = 0; i < 64; i++) p.u16(0);
		return p.toBytes();
	}

	/** One packet a (day, hour) of consecutive vehicles: the 28-byte header, then the records. */
	private List<byte[]> vehiclePackets(List<String> lines) throws IOException {
		List<byte[]> result = new ArrayList<>();
		List<LocalDateTime> times = new ArrayList<>();
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		long serial = 1;
		int storeCode = num("storecode", 0);
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\s+");
			LocalDate day = f[0].startsWith("-") ? now.toLocalDate().minusDays(Long.parseLong(f[0].substring(1))) : LocalDate.parse(f[0]);
			LocalDateTime time = LocalDateTime.of(day, LocalTime.parse(f[1]));
			if (!times.isEmpty() && !time.withMinute(0).withSecond(0).withNano(0).equals(times.get(0).withMinute(0).withSecond(0).withNano(0))) {
				result.add(frame(VEHICLE, vehicleHeader(times, records.size(), serial).add(records.toByteArray()).toBytes()));
				serial += times.size();
				times.clear();
				records.reset();
			}
			times.add(time);
			int tenths = time.getNano() / 100_000_000;
			records.write(Integer.parseInt(f[3]) & 0x7F);
			records.write((Integer.parseInt(f[2]) & 7) | tenths << 4);
			records.write(time.getMinute());
			records.write(time.getSecond());
			if ((storeCode & 1) != 0) records.write(Integer.parseInt(f[4]));
			if ((storeCode & 2) != 0) records.write(Integer.parseInt(f[5]) / 10);
		}
		if (!times.isEmpty())
			result.add(frame(VEHICLE, vehicleHeader(times, records.size(), serial).add(records.toByteArray()).toBytes()));
		return result;
	}

	private Payload vehicleHeader(List<LocalDateTime> times, int recordBytes, long serial) {
		return new Payload().u32(num("site", 1)).u32(num("equipment", 1)).u32(serial).u16(20).u16(recordBytes)
			.time(times.get(0)).time(times.get(times.size() - 1));
	}

	private byte[] firmwareVersions() {
		Payload p = new Payload();
		for (String entry : unit.getProperty("firmware.versions").split(",")) {
			String[] typeVersion = entry.trim().split(":");
			p.u16(Integer.decode(typeVersion[0])).u16(Integer.decode(typeVersion[1]));
		}
		return p.toBytes();
	}

	private byte[] bluetooth() {
		String[] macs = unit.getProperty("bluetooth").split(",");
		Payload p = new Payload().u32(num("site", 1)).u32(num("equipment", 1)).u16(14 * macs.length).time(now).time(now);
		for (String mac : macs) {
			String[] f = mac.trim().split("\\s+");
			p.add(new byte[] { (byte) now.getMinute(), (byte) now.getSecond() });
			p.add(java.util.HexFormat.of().parseHex(f[0]));
			p.add(new byte[] { 0x0C, 0x02, 0x5A, 0 });
			p.add(new byte[] { (byte) Math.abs(Integer.parseInt(f[1])), 0 });
		}
		return p.toBytes();
	}

	private byte[] environmental() {
		Payload p = new Payload();
		for (String value : unit.getProperty("environmental").trim().split("\\s+"))
			p.u16(Integer.parseInt(value));
		return p.toBytes();
	}

	private int num(String key, int defaultValue) {
		String value = unit.getProperty(key);
		return value == null ? defaultValue : Integer.decode(value.trim());
	}

	private int hex(String key, String defaultValue) {
		return Integer.decode(unit.getProperty(key, defaultValue).trim());
	}

	/** AC BA, type, payload, checksum, C3 AF. */
	static byte[] frame(int type, byte[] payload) {
		int sum = 0;
		for (byte b : payload) sum += b & 0xFF;
		return new Payload().u16(0xBAAC).u16(type).add(payload).u16(sum & 0xFFFF).u16(0xAFC3).toBytes();
	}

	/** Payload bytes in the unit's byte order. */
	private static class Payload {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Payload u16(int v) {
			out.write(v);
			out.write(v >> 8);
			return this;
		}

		Payload u32(long v) {
			for (int shift = 24; shift >= 0; shift -= 8) out.write((int) (v >> shift));
			return this;
		}

		Payload text(String s, int length) {
			byte[] b = new byte[length];
			byte[] chars = s.getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(chars, 0, b, 0, Math.min(length, chars.length));
			for (int i = chars.length; i < length; i++) b[i] = ' ';
			return add(b);
		}

		Payload time(LocalDateTime t) {
			return add(new byte[] { (byte) t.getDayOfMonth(), (byte) t.getMonthValue(), (byte) (t.getYear() - 2000),
				(byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond() });
		}

		Payload add(byte[] b) {
			out.write(b, 0, b.length);
			return this;
		}

		byte[] toBytes() {
			return out.toByteArray();
		}
	}
}
