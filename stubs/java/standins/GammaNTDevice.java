/*
 * Stand-in for a Timemark Gamma NT traffic counter as the `gammant` drivers read it: polled by the
 * polling system (com.cyraren.gammant.polling.GammaNTPollingLogger, over TCP or a serial line at
 * 8N1) and, as WIMShot's `gammant` device (com.cyraren.gammant.realtime.GammaNTCOMLogger), sending
 * its two detectors' axle hits on a serial line.
 * A command is three periods, a letter (and its value) and CR. Each reply is one line: the echo of
 * the command (without its CR), the answer, CR LF. The answers, at the offsets the driver reads:
 *   ...Z        ` SERIAL #: <serial, 10>` (serial at 15..24), ` DATE AND TIME: <yyyy/MM/dd HH:mm:ss>`
 *               (41..59), two blanks, `<battery, 4>V ` (62..65), `<free memory, 9 digits> BYTES FREE` (68..76)
 *   ...V        ` = <firmware>`
 *   ...Tyy/MM/dd HH:mm:ss   sets the clock (UTC); the echo is the answer (the new clock at 4..20)
 *   ...R        the setup record as hex text, two characters a byte: the serial (10 bytes), the
 *               firmware (54 bytes), then the three notes (60 bytes each, blank-padded; at 132..491)
 *   ...PCD<n><text>   stores note n (1..3), cut to 60 characters; the answer is the echo alone
 *   ...M        realtime: the vehicles of the data file are sent as the axle hits on the two
 *               detectors, 3.0 m apart: each hit one message, six hex digits with no line end:
 *               bit 2 (of 24, MSB first) the detector, bits 3..7 the strength, bits 8..23 the hit's
 *               time in ms (modulo 65536)
 *   anything else: the echo and ` ?`.
 * The data file (examples/tps/gammant/gammant-device.txt) holds `key=value` lines: serial, firmware,
 * battery (volts), memory (free bytes), note1..note3, and the realtime vehicles in their order,
 * `vehicle=<ms after the previous one> <km/h> <strength> [<spacing m> <strength>]...` (one strength
 * an axle, 0..31); `#` starts a comment.
 *
 *   TCP on 127.0.0.1:  java -cp ... standins.GammaNTDevice <data file> <port>
 *   serial:            java -cp ... standins.GammaNTDevice <data file> <pty>
 *                      (the pty one end of a socat pair, the driver on the other end)
 * Tests: GammaNTDevice.start(dataFile, 0) or GammaNTDevice.startSerial(dataFile, pty); port(),
 * received() (the commands seen), hits() (the axle messages sent), close().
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

public class GammaNTDevice implements Closeable {

	static final double DETECTOR_SPACING_METERS = 3.0;

	private final Properties settings = new Properties();
	private final String[] notes = new String[3];
	private final List<String> vehicles = new ArrayList<>();
	private long clockOffset;
	private final List<String> received = Collections.synchronizedList(new ArrayList<>());
	private final List<String> hits = Collections.synchronizedList(new ArrayList<>());

	private ServerSocket server;
	private InputStream serialIn;
	private OutputStream serialOut;
	private volatile boolean closed;
	/** Set by main: each command is printed. */
	private static boolean print;

	GammaNTDevice(File data) throws IOException {
		for (String line : Files.readAllLines(data.toPath())) {
			line = line.trim();
			if (line.startsWith("#") || !line.contains("="))
				continue;
			String key = line.substring(0, line.indexOf('=')).trim(), value = line.substring(line.indexOf('=') + 1).trim();
			if (key.equals("vehicle"))
				vehicles.add(value);
			else
				settings.setProperty(key, value);
		}
		for (int i = 0; i < notes.length; i++)
			notes[i] = settings.getProperty("note" + (i + 1), "");
	}

	/** TCP on 127.0.0.1, port 0 for any free one. */
	public static GammaNTDevice start(File data, int port) throws IOException {
		GammaNTDevice device = new GammaNTDevice(data);
		device.server = DeviceLine.tcp(port, "gammant-device", device::serve);
		return device;
	}

	/** The counter's end of a serial line: a pty that socat made. */
	public static GammaNTDevice startSerial(File data, String pty) throws IOException {
		GammaNTDevice device = new GammaNTDevice(data);
		device.serialIn = new FileInputStream(pty);
		device.serialOut = new FileOutputStream(pty);
		DeviceLine.serve("gammant-device", device.serialIn, device.serialOut, device::serve);
		return device;
	}

	public int port() {
		return server.getLocalPort();
	}

	/** The commands received so far, in order. */
	public List<String> received() {
		return new ArrayList<>(received);
	}

	/** The axle messages sent so far, in order. */
	public List<String> hits() {
		return new ArrayList<>(hits);
	}

	@Override
	public void close() throws IOException {
		closed = true;
		if (server != null)
			server.close();
		if (serialIn != null)
			serialIn.close();
		if (serialOut != null)
			serialOut.close();
	}

	/** Reads commands (ended by CR) until the line ends, answering each. */
	private void serve(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while (!closed && (b = in.read()) >= 0) {
			if (b != '\r' && b != '\n') {
				line.write(b);
				continue;
			}
			String command = line.toString(StandardCharsets.ISO_8859_1);
			line.reset();
			if (command.isEmpty())
				continue;
			received.add(command);
			if (print)
				System.out.println("gammant: " + command);
			write(out, command + answer(command) + "\r\n");
			if (command.equals("...M"))
				sendHits(out);
		}
	}

	private synchronized void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private static SimpleDateFormat utc(String pattern) {
		SimpleDateFormat result = new SimpleDateFormat(pattern);
		result.setTimeZone(TimeZone.getTimeZone("UTC"));
		result.setLenient(false);
		return result;
	}

	/** A field of exactly the width: cut, or padded on the left with the pad character. */
	private static String fixed(String value, int width, char pad) {
		StringBuilder result = new StringBuilder(value.length() > width ? value.substring(0, width) : value);
		while (result.length() < width)
			result.insert(0, pad);
		return result.toString();
	}

	/** The answer that follows the command's echo. */
	synchronized String answer(String command) {
		if (!command.startsWith("...") || command.length() < 4)
			return " ?";
		String value = command.substring(4);
		switch (command.charAt(3)) {
		case 'Z':
			return " SERIAL #: " + fixed(settings.getProperty("serial", ""), 10, ' ') + " DATE AND TIME: "
					+ utc("yyyy/MM/dd HH:mm:ss").format(System.currentTimeMillis() + clockOffset) + "  "
					+ fixed(settings.getProperty("battery", "0"), 4, ' ') + "V " + fixed(settings.getProperty("memory", "0"), 9, '0') + " BYTES FREE";
		case 'V':
			return " = " + settings.getProperty("firmware", "");
		case 'T':
			try {
				clockOffset = utc("yy/MM/dd HH:mm:ss").parse(value).getTime() - System.currentTimeMillis();
				return "";
			} catch (ParseException e) {
				return " ?";
			}
		case 'R':
			StringBuilder record = new StringBuilder(String.format("%-10.10s%-54.54s", settings.getProperty("serial", ""), settings.getProperty("firmware", "")));
			for (String note : notes)
				record.append(String.format("%-60.60s", note));
			StringBuilder hex = new StringBuilder();
			for (char c : record.toString().toCharArray())
				hex.append(String.format("%02X", c & 0xFF));
			return hex.toString();
		case 'P':
			if (value.matches("CD[123].*")) {
				notes[value.charAt(2) - '1'] = value.substring(3, Math.min(value.length(), 63));
				return "";
			}
			return " ?";
		case 'M':
			return "";
		}
		return " ?";
	}

	/**
	 * Sends the vehicles' axle hits in time order: the first axle of a vehicle reaches detector 0
	 * its gap after the previous vehicle's, each next axle its spacing later at the vehicle's speed,
	 * and every axle reaches detector 1 three metres later.
	 */
	private void sendHits(OutputStream out) throws IOException {
		record Hit(long time, int detector, int strength) {
		}
		List<Hit> all = new ArrayList<>();
		long start = 0;
		for (String vehicle : vehicles) {
			String[] v = vehicle.split("\\s+");
			start += Long.parseLong(v[0]);
			double metersPerMs = Double.parseDouble(v[1]) / 3600;
			double position = 0;
			for (int i = 2; i < v.length; i += 2) {
				if (i > 2)
					position += Double.parseDouble(v[i - 1]);
				int strength = Integer.parseInt(v[i]);
				all.add(new Hit(start + Math.round(position / metersPerMs), 0, strength));
				all.add(new Hit(start + Math.round((position + DETECTOR_SPACING_METERS) / metersPerMs), 1, strength));
			}
		}
		all.sort((a, b) -> Long.compare(a.time(), b.time()));
		long began = System.currentTimeMillis();
		for (Hit hit : all) {
			long wait = began + hit.time() - System.currentTimeMillis();
			try {
				if (wait > 0)
					Thread.sleep(wait);
			} catch (InterruptedException e) {
				return;
			}
			String message = String.format("%06X", (hit.detector() << 21) | ((hit.strength() & 0x1F) << 16) | (int) (hit.time() & 0xFFFF));
			hits.add(message);
			if (print)
				System.out.println("gammant: detector " + hit.detector() + " strength " + hit.strength() + " at " + hit.time() + " ms: " + message);
			write(out, message);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: standins.GammaNTDevice <data file> <port | pty>");
			System.exit(1);
		}
		File data = new File(args[0]);
		print = true;
		if (args[1].matches("\\d+")) {
			GammaNTDevice device = start(data, Integer.parseInt(args[1]));
			System.out.println("Gamma NT stand-in on 127.0.0.1:" + device.port());
		} else {
			startSerial(data, args[1]);
			System.out.println("Gamma NT stand-in on " + args[1]);
		}
		Thread.currentThread().join();
	}
}
