/*
 * Stand-in for a Canoga vehicle detector card, the roadside counter that the `canoga` driver
 * (com.quamemex.canoga.polling.CanogaLogger) polls over TCP, over a serial line or through a modem.
 * It speaks the driver's frame, `<` LEN ADDR TYPE PAYLOAD CS `>` (LEN and CS two upper-case hex
 * characters, CS the XOR of every byte before it), answers frames sent to its own address or to
 * 0xFF, and answers from a data file (see examples/tps/canoga/canoga-device.txt): its address,
 * serial number, firmware, units, bin interval, speed and length bin bounds, faults and one line
 * per stored bin. The unit started binning half a second after an interval boundary, so that the
 * newest stored bin is the last whole interval before now.
 *
 *   TCP on 127.0.0.1:  java -cp ... standins.CanogaDevice <data file> <port>
 *   serial:            java -cp ... standins.CanogaDevice <data file> <pty>   (one end of a socat pair;
 *                      it also answers a modem's ATDT with CONNECT)
 * Tests: CanogaDevice.start(dataFile, 0) or CanogaDevice.startSerial(dataFile, pty); port(), close().
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class CanogaDevice implements Closeable {

	/** Payload characters of one bin record that fit in one reply (a frame is at most 255 bytes). */
	private static final int MAX_SEGMENT = 255 - 9 - 9;
	private static final long TICK = 50;
	private static final long OFFSET = 500;

	private char[] address;
	private final String serial, firmware;
	private char units;
	private final int intervalMins, maxBins, segmentSize;
	private final List<List<Integer>> speedBounds = new ArrayList<>(), lengthBounds = new ArrayList<>();
	private final String[] faults = new String[4];
	/** Bin records as the unit sends them, the newest first. */
	private final List<String> records = new ArrayList<>();
	private final int[] newestOccupancy = new int[2];
	private final long resetTime;

	private ServerSocket server;
	private InputStream serialIn;
	private volatile boolean closed;

	CanogaDevice(File data) throws IOException {
		Properties p = new Properties();
		List<String> bins = new ArrayList<>();
		for (String line : Files.readAllLines(data.toPath())) {
			if (line.startsWith("bin="))
				bins.add(line.substring(4).trim());
			else if (!line.startsWith("#") && line.contains("="))
				p.setProperty(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
		}
		address = p.getProperty("address", "01").toUpperCase().toCharArray();
		serial = p.getProperty("serial", "");
		firmware = p.getProperty("firmware", "");
		units = p.getProperty("units", "E").charAt(0);
		intervalMins = Integer.parseInt(p.getProperty("interval", "60"));
		maxBins = Integer.parseInt(p.getProperty("maxbins", "512"));
		segmentSize = Math.min(MAX_SEGMENT, Integer.parseInt(p.getProperty("segmentsize", "" + MAX_SEGMENT)));
		for (String pair : new String[] {"A", "B"}) {
			speedBounds.add(numbers(p.getProperty("speedbounds." + pair, "")));
			lengthBounds.add(numbers(p.getProperty("lengthbounds." + pair, "")));
		}
		for (int ch = 0; ch < 4; ch++)
			faults[ch] = p.getProperty("fault." + (ch + 1), "00000000,0,0");
		for (int i = bins.size() - 1; i >= 0; i--)
			records.add(binRecord(bins.get(i), i == bins.size() - 1));
		long interval = intervalMins * 60000L;
		long lastEnd = (System.currentTimeMillis() - OFFSET) / interval * interval + OFFSET;
		resetTime = lastEnd - bins.size() * interval;
	}

	private static List<Integer> numbers(String list) {
		List<Integer> result = new ArrayList<>();
		for (String n : list.split(","))
			if (!n.isBlank())
				result.add(Integer.parseInt(n.trim()));
		return result;
	}

	/**
	 * A bin line is "pair A|pair B", a pair "occupancy %,mean speed;speed counts;length counts" with
	 * the counts of bin 0 to n. The unit sends per pair: count (the length counts' sum) hex4,
	 * occupancy (255 = 100 %) hex2, speed hex2, speed bins 1..n then 0, length bins 1..n then 0
	 * (hex4 each), 4 unused characters.
	 */
	private String binRecord(String line, boolean newest) {
		StringBuilder result = new StringBuilder();
		String[] pairs = line.split("\\|");
		for (int pair = 0; pair < 2; pair++) {
			String[] parts = pairs[pair].split(";");
			String[] occSpeed = parts[0].split(",");
			List<Integer> speeds = numbers(parts[1]), lengths = numbers(parts[2]);
			if (speeds.size() != speedBounds.get(pair).size() + 1 || lengths.size() != lengthBounds.get(pair).size() + 1)
				throw new IllegalArgumentException("one count more than bounds expected: " + line);
			int occupancy = (int) Math.round(Double.parseDouble(occSpeed[0]) * 255 / 100);
			if (newest)
				newestOccupancy[pair] = occupancy;
			result.append(hex(lengths.stream().mapToInt(Integer::intValue).sum(), 4)).append(hex(occupancy, 2))
					.append(hex(Integer.parseInt(occSpeed[1].trim()), 2));
			for (List<Integer> counts : List.of(speeds, lengths)) {
				for (int i = 1; i < counts.size(); i++)
					result.append(hex(counts.get(i), 4));
				result.append(hex(counts.get(0), 4));
			}
			result.append("0000");
		}
		return result.toString();
	}

	private static String hex(long value, int digits) {
		return String.format("%0" + digits + "X", value);
	}

	/** TCP on 127.0.0.1, port 0 for any free one. */
	public static CanogaDevice start(File data, int port) throws IOException {
		CanogaDevice device = new CanogaDevice(data);
		device.server = DeviceLine.tcp(port, "canoga-device", device::serve);
		return device;
	}

	/** The device end of a serial line: a pty that socat made. */
	public static CanogaDevice startSerial(File data, String pty) throws IOException {
		CanogaDevice device = new CanogaDevice(data);
		device.serialIn = new FileInputStream(pty);
		DeviceLine.serve("canoga-device", device.serialIn, new FileOutputStream(pty), device::serve);
		return device;
	}

	public int port() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		closed = true;
		if (server != null)
			server.close();
		if (serialIn != null)
			serialIn.close();
	}

	/** Reads frames (and modem commands) until the line ends, answering each. */
	private void serve(InputStream in, OutputStream out) throws IOException {
		int b;
		while (!closed && (b = in.read()) >= 0) {
			if (b == 'A') {
				StringBuilder command = new StringBuilder("A");
				while ((b = in.read()) >= 0 && b != '\r')
					command.append((char) b);
				String reply = command.toString().startsWith("ATD") ? "\r\nCONNECT 9600\r\n" : "\r\nOK\r\n";
				System.out.println("modem: " + command + " -> " + reply.trim());
				out.write(reply.getBytes(StandardCharsets.US_ASCII));
				out.flush();
			} else if (b == '<') {
				byte[] frame = new byte[3];
				frame[0] = '<';
				if (in.readNBytes(frame, 1, 2) < 2)
					return;
				int length;
				try {
					length = Integer.parseInt(new String(frame, 1, 2, StandardCharsets.US_ASCII), 16);
				} catch (NumberFormatException e) {
					continue;
				}
				byte[] whole = new byte[Math.max(length, 7)];
				System.arraycopy(frame, 0, whole, 0, 3);
				if (in.readNBytes(whole, 3, whole.length - 3) < whole.length - 3)
					return;
				byte[] reply = answer(whole);
				if (reply != null) {
					out.write(reply);
					out.flush();
				}
			}
		}
	}

	/** The reply frame, or null when the frame is bad, for another unit, or of a type the unit does not know. */
	synchronized byte[] answer(byte[] frame) {
		int n = frame.length;
		if (frame[n - 1] != '>' || !hex(xor(frame, n - 3), 2).equals(new String(frame, n - 3, 2, StandardCharsets.US_ASCII)))
			return null;
		int unit = frame[3] & 0xFF;
		if (unit != 0xFF && unit != Integer.parseInt(new String(address), 16))
			return null;
		int typeLength = frame[4] == '^' ? 2 : 1;
		String type = new String(frame, 4, typeLength, StandardCharsets.US_ASCII);
		String data = new String(frame, 4 + typeLength, n - 3 - 4 - typeLength, StandardCharsets.ISO_8859_1);
		String payload = payload(type, data);
		return payload == null ? null : frame(type, payload);
	}

	private String payload(String type, String data) {
		int stored = records.size();
		int bytesPerBin = stored > 0 ? records.get(0).length() / 2 : 0;
		String memoryEnd = hex(Math.min(0xFFFF, maxBins * bytesPerBin), 4);
		long interval = intervalMins * 60000L;
		switch (type) {
		case "w":
			return new String(address);
		case "W":
			if (data.length() == 2 && data.matches("[0-9A-Fa-f]{2}") && !data.equals("00")) {
				address = data.toUpperCase().toCharArray();
				return new String(address);
			}
			return "00";
		case "a":
			return serial;
		case "B":
			return firmware;
		case "^u":
			return "" + units;
		case "^U":
			if (data.equals("E") || data.equals("M"))
				units = data.charAt(0);
			return "" + units;
		case "v":
			return hex(Math.min(0xFFFF, stored * bytesPerBin), 4) + memoryEnd;
		case "5":
			return "\0" + hex((System.currentTimeMillis() - resetTime) / TICK, 8) + hex(Math.max(0, stored - 1) * interval / TICK, 8)
					+ hex(bytesPerBin, 4) + hex(maxBins, 4) + hex(stored, 4) + hex(Math.min(0xFFFF, stored * bytesPerBin), 4)
					+ hex(newestOccupancy[0], 2) + hex(newestOccupancy[0], 2) + hex(newestOccupancy[1], 2) + hex(newestOccupancy[1], 2);
		case "4":
			return hex(intervalMins, 4) + hex(0, 8) + hex(0, 8) + "0F" + "0000" + memoryEnd;
		case "^g":
			return "0F0F";
		case "^b":
		case "^c": {
			int pair = data.equals("B") ? 1 : 0;
			StringBuilder result = new StringBuilder().append(units).append(pair == 0 ? 'A' : 'B');
			for (int bound : (type.equals("^b") ? speedBounds : lengthBounds).get(pair))
				result.append(hex(bound, type.equals("^b") ? 2 : 4));
			return result.toString();
		}
		case "J": {
			StringBuilder result = new StringBuilder();
			for (String fault : faults) {
				String[] f = fault.split(",");
				result.append(f[0].trim()).append((char) Integer.parseInt(f[1].trim())).append((char) Integer.parseInt(f[2].trim()));
			}
			return result.toString();
		}
		case "^I": {
			// bin number hex4 (0 the newest), segment hex2 (from 1), bins wanted
			int bin = Integer.parseInt(data.substring(0, 4), 16);
			int segment = Integer.parseInt(data.substring(4, 6), 16);
			int segments = stored > 0 ? (records.get(0).length() + segmentSize - 1) / segmentSize : 1;
			String header = hex(segment, 2) + hex(segments, 2) + hex(stored, 4);
			if (bin >= stored || segment < 1 || segment > segments)
				return "\0" + header;
			String record = records.get(bin);
			return "\1" + header + record.substring((segment - 1) * segmentSize, Math.min(record.length(), segment * segmentSize));
		}
		case "G":
			return "";
		default:
			return null;
		}
	}

	private byte[] frame(String type, String payload) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		int length = 1 + 2 + 1 + type.length() + payload.length() + 2 + 1;
		result.writeBytes(("<" + hex(length, 2)).getBytes(StandardCharsets.US_ASCII));
		result.write(Integer.parseInt(new String(address), 16));
		result.writeBytes((type + payload).getBytes(StandardCharsets.ISO_8859_1));
		result.writeBytes(hex(xor(result.toByteArray(), result.size()), 2).getBytes(StandardCharsets.US_ASCII));
		result.write('>');
		return result.toByteArray();
	}

	private static int xor(byte[] data, int length) {
		int result = 0;
		for (int i = 0; i < length; i++)
			result ^= data[i];
		return result & 0xFF;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: standins.CanogaDevice <data file> <port | pty>");
			System.exit(1);
		}
		File data = new File(args[0]);
		if (args[1].matches("\\d+")) {
			CanogaDevice device = start(data, Integer.parseInt(args[1]));
			System.out.println("Canoga stand-in on 127.0.0.1:" + device.port());
		} else {
			startSerial(data, args[1]);
			System.out.println("Canoga stand-in on " + args[1]);
		}
		Thread.currentThread().join();
	}
}
