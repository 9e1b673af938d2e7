/*
 * Stand-in for a PEEK ADR traffic counter, the device of the polling system's peekadr and peekwim
 * drivers (com.caldelio.adr.polling). It speaks the binary protocol as the drivers write and read
 * it: frames 0x23, command, body length (2), password (2), body, CRC16 of the body (the nibble form
 * of the reflected CCITT CRC), numbers little-endian; replies are framed the same way.
 *   N  list the new files: body 02 00 02 00 00 00 lists the .bin files, 03 00 02 00 00 00 the .bin and .pvr
 *      files; the reply is the first file's entry, 47 bytes: name (32), 6 zero bytes, size (4),
 *      DOS date (2, year bits = year - 1993 as the driver reads them), DOS time (2), media (1);
 *      an empty body when there is none
 *   X  the next file's entry (empty body after the last)
 *   F  [media][name 32][00 00]: selects the file; reply: its size (4), 00 00
 *   G  [offset 4][00 02]: reply: the offset (4), then up to 1024 bytes of the file from it
 *   A  [media][name 32][00 00 00 00 02 00]: marks the file read, so N no longer lists it
 * A frame with another password or a bad CRC gets an empty body.
 *
 * The data file holds the counter's setup (key=value: site, password (default 1), lanes,
 * interval (minutes, default 15), days (default 2)) and the vehicles of one day, one a line:
 * time of day,lane (from 1),speed,length (m). The counter repeats that day over the last `days`
 * days and today up to its clock (the machine's, UTC). Each day gives two files, named
 * SITE (padded with '-' to 12), '-', yyyyMMdd, "-0000000-", then 1 and 0 for the .bin, 0 and 0 for
 * the .pvr: the .bin holds the day's tallies (count and mean speed per lane and interval, in the
 * layout com.deus.wim.peek.PEEKBinaryReader reads), the .pvr its vehicles (8 bytes each: second of
 * the day (4), lane (1), speed (1), length in dm (2)).
 *
 * Start: PeekADRDevice <port | pty path> <data file>. A number is a TCP port on 127.0.0.1 (0 picks
 * one); anything else is the device end of a socat pty pair (socat pty,raw,echo=0,link=A
 * pty,raw,echo=0,link=B; the driver opens A, told with -Dgnu.io.rxtx.SerialPorts=A).
 * In-process: PeekADRDevice.start(where, dataFile), then port() and stop().
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PeekADRDevice {
	private final Properties setup = new Properties();
	private final List<double[]> vehicles = new ArrayList<>();
	private final Set<String> read = ConcurrentHashMap.newKeySet();
	private final int password;
	private final int lanes;
	private final int interval;
	private final int days;
	private volatile boolean running = true;
	private ServerSocket server;
	private InputStream serialIn;

	private PeekADRDevice(File dataFile) throws IOException {
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			int eq = line.indexOf('=');
			if (eq > 0) {
				setup.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			} else {
				String[] f = line.split(",");
				vehicles.add(new double[] {LocalTime.parse(f[0].trim()).toSecondOfDay(), Integer.parseInt(f[1].trim()),
						Double.parseDouble(f[2]), Double.parseDouble(f[3])});
			}
		}
		password = Integer.parseInt(setup.getProperty("password", "1"));
		lanes = Integer.parseInt(setup.getProperty("lanes", "1"));
		interval = Integer.parseInt(setup.getProperty("interval", "15"));
		days = Integer.parseInt(setup.getProperty("days", "2"));
	}

	/** where: a TCP port (0 picks one) or the path of the device end of a pty pair. */
	public static PeekADRDevice start(String where, File dataFile) throws IOException {
		PeekADRDevice device = new PeekADRDevice(dataFile);
		if (where.matches("\\d+")) {
			device.server = DeviceLine.tcp(Integer.parseInt(where), "PeekADRDevice", device::answer);
		} else {
			device.serialIn = new FileInputStream(where);
			DeviceLine.serve("PeekADRDevice", device.serialIn, new FileOutputStream(where), device::answer);
		}
		return device;
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		running = false;
		if (server != null) server.close();
		if (serialIn != null) serialIn.close();
	}

	/** One file of the counter. */
	private record PeekFile(String name, LocalDate day, byte[] bytes) {
	}

	/** Reads frames until the stream ends; each connection keeps its own listing and selected file. */
	private void answer(InputStream stream, OutputStream out) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		List<PeekFile> listing = new ArrayList<>();
		int next = 0;
		PeekFile selected = null;
		while (running) {
			byte[] head = new byte[6];
			in.readFully(head);
			if (head[0] != 0x23) continue;
			int length = (head[2] & 0xFF) | (head[3] & 0xFF) << 8;
			byte[] body = new byte[length];
			in.readFully(body);
			byte[] crc = new byte[2];
			in.readFully(crc);
			char command = (char) head[1];
			byte[] reply = new byte[0];
			boolean ok = ((head[4] & 0xFF) | (head[5] & 0xFF) << 8) == password
					&& (command == 'X' || Arrays.equals(crc, crc(body)));
			if (ok && command == 'N') {
				listing = newFiles(length > 0 && body[0] == 3);
				next = 0;
			}
			if (ok && (command == 'N' || command == 'X') && next < listing.size()) {
				reply = entry(listing.get(next++));
			} else if (ok && command == 'F') {
				selected = find(body);
				if (selected != null) reply = le(ByteBuffer.allocate(6)).putInt(selected.bytes().length).array();
			} else if (ok && command == 'G' && selected != null) {
				int offset = le(ByteBuffer.wrap(body)).getInt(0);
				int n = Math.max(0, Math.min(1024, selected.bytes().length - offset));
				reply = le(ByteBuffer.allocate(4 + n)).putInt(offset).put(selected.bytes(), offset, n).array();
			} else if (ok && command == 'A') {
				PeekFile f = find(body);
				if (f != null) read.add(f.name());
			}
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(new byte[] {0x23, head[1], (byte) reply.length, (byte) (reply.length >> 8), head[4], head[5]});
			frame.write(reply);
			frame.write(crc(reply));
			out.write(frame.toByteArray());
			out.flush();
		}
	}

	private static ByteBuffer le(ByteBuffer b) {
		return b.order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The CRC16 of the body: reflected CCITT, a nibble at a time. */
	static byte[] crc(byte[] body) {
		int crc = 0;
		for (byte b : body) {
			crc = (crc >> 4) ^ (0x1081 * ((crc ^ b) & 0x0F));
			crc = (crc >> 4) ^ (0x1081 * ((crc ^ (b >> 4)) & 0x0F));
		}
		return new byte[] {(byte) crc, (byte) (crc >> 8)};
	}

	private PeekFile find(byte[] body) {
		if (body.length < 33) return null;
		String name = new String(body, 1, 32, StandardCharsets.US_ASCII);
		for (PeekFile f : files()) {
			if (f.name().equals(name)) return f;
		}
		return null;
	}

	private List<PeekFile> newFiles(boolean withPvr) {
		List<PeekFile> result = new ArrayList<>();
		for (PeekFile f : files()) {
			if (!read.contains(f.name()) && (withPvr || f.name().charAt(30) == '1')) result.add(f);
		}
		return result;
	}

	private byte[] entry(PeekFile f) {
		ByteBuffer b = le(ByteBuffer.allocate(47));
		b.put(f.name().getBytes(StandardCharsets.US_ASCII));
		b.position(38);
		b.putInt(f.bytes().length);
		b.putShort((short) ((f.day().getYear() - 1993) << 9 | f.day().getMonthValue() << 5 | f.day().getDayOfMonth()));
		b.putShort((short) 0);
		b.put((byte) 1);
		return b.array();
	}

	/** The .bin and .pvr file of each day, oldest first, today's up to the clock. */
	private List<PeekFile> files() {
		List<PeekFile> result = new ArrayList<>();
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		int now = LocalTime.now(ZoneOffset.UTC).toSecondOfDay();
		String site = String.format("%-12.12s", setup.getProperty("site", "PEEK")).replace(' ', '-');
		for (int d = days; d >= 0; d--) {
			LocalDate day = today.minusDays(d);
			int until = d == 0 ? now : 86400;
			String name = site + "-" + day.toString().replace("-", "") + "-0000000-";
			result.add(new PeekFile(name + "10", day, bin(day, until)));
			result.add(new PeekFile(name + "00", day, pvr(until)));
		}
		return result;
	}

	private byte[] bin(LocalDate day, int until) {
		int intervals = (until + interval * 60 - 1) / (interval * 60);
		int[][] counts = new int[intervals][lanes];
		double[][] speeds = new double[intervals][lanes];
		for (double[] v : vehicles) {
			int i = (int) v[0] / (interval * 60);
			if (v[0] >= until || v[1] < 1 || v[1] > lanes) continue;
			counts[i][(int) v[1] - 1]++;
			speeds[i][(int) v[1] - 1] += v[2];
		}
		ByteBuffer b = le(ByteBuffer.allocate(24 + 3 * intervals * lanes));
		b.put("PEEK".getBytes(StandardCharsets.US_ASCII));
		b.put(Arrays.copyOf(setup.getProperty("site", "PEEK").getBytes(StandardCharsets.US_ASCII), 12));
		b.putShort((short) day.getYear()).put((byte) day.getMonthValue()).put((byte) day.getDayOfMonth());
		b.put((byte) interval).put((byte) lanes).putShort((short) intervals);
		for (int i = 0; i < intervals; i++) {
			for (int lane = 0; lane < lanes; lane++) {
				b.putShort((short) counts[i][lane]);
				b.put((byte) (counts[i][lane] == 0 ? 0 : Math.round(speeds[i][lane] / counts[i][lane])));
			}
		}
		return b.array();
	}

	private byte[] pvr(int until) {
		ByteBuffer b = le(ByteBuffer.allocate(8 * vehicles.size()));
		for (double[] v : vehicles) {
			if (v[0] >= until) continue;
			b.putInt((int) v[0]).put((byte) v[1]).put((byte) Math.round(v[2])).putShort((short) Math.round(v[3] * 10));
		}
		return Arrays.copyOf(b.array(), b.position());
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: PeekADRDevice <port | pty path> <data file>");
			System.exit(1);
		}
		PeekADRDevice device = start(args[0], new File(args[1]));
		System.out.println("PEEK ADR stand-in (site " + device.setup.getProperty("site", "PEEK") + ") on "
				+ (device.server != null ? "127.0.0.1:" + device.port() : args[0]));
		Thread.currentThread().join();
	}
}
