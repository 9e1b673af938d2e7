/*
 * Stand-in for a Culway weigh-in-motion station as the `culway` drivers read it: polled by the
 * polling system (com.dorlevio.culway.CulwayPollingLogger, over TCP or a serial line at 7E1, with
 * a modem dial when the entry has a phone number) and, as WIMShot's `culway` device
 * (com.dorlevio.culway.CulwayLogger), pushing CRD vehicle records and DDL blocks on a serial line.
 * Commands are ASCII lines ended by CR or LF; a command with a value carries it straight after the
 * word (`DATE2026-12-14`, as the driver sends it) or after a blank. Each reply is CR LF CR LF (the
 * end of the command's line and an empty line) and then its lines, each ended by CR LF:
 *   HEAD         `CULWAY <firmware>` and the station header `* SC=<station> <NB|SB>, SITE=<site>, LANES=<n>`
 *   SWAP         turns the direction the station faces (NB <-> SB); no reply
 *   DATE / TIME  the station clock (UTC) as `yyyy-MM-dd  HHmm:ss` / `HH:mm:ss`; with a value
 *                (`yyyy-MM-dd` / `HH:mm:ss`) the clock is set first
 *   MLIST S2     the CRD listing of the records stored since the last MNEW: `* CULWAY CRD S2`, the
 *                station header, the `$` records, `** END OF DATA`
 *   MNEW         starts a new memory (the listed records are gone): `NEW MEMORY`
 *   MFREE        `Total: <n>k Free: <n>k Used: <n>k (<p>%)`, the records' size against `memory`
 *   anything else (and the realtime driver's ECHO, LOGON, ... , which this station does not know):
 *                `** INVALID COMMAND`; a modem's `ATD...` gets CR LF `CONNECT 9600` CR LF (as a modem).
 * The data file (examples/tps/culway/culway-device.txt) holds `key=value` lines (station,
 * direction, site, lanes, firmware, memory in kB; `cut=<n>` drops a TCP line n bytes into the
 * MLIST S2 listing, as a station cut off in a download), `#` comments, the stored CRD vehicle records
 * (`$` lines, layout in com.deus.wim.culway.CRDVehicleRec) and DDL blocks (a `%` header and the
 * lines that follow it, layout in com.deus.wim.culway.CulwayDDLRec), which only the push sends.
 * The push sends the records and blocks, in the file's order, one each <ms>, as the station's
 * realtime output; each DDL block is followed by DC1, the end of a response.
 *
 *   TCP on 127.0.0.1:  java -cp ... standins.CulwayDevice <data file> <port>
 *   serial:            java -cp ... standins.CulwayDevice <data file> <pty> [push <ms>]
 *                      (the pty one end of a socat pair, the driver on the other end)
 * Tests: CulwayDevice.start(dataFile, 0) or CulwayDevice.startSerial(dataFile, pty); port(),
 * push(ms), received() (the commands seen), close().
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

public class CulwayDevice implements Closeable {

	private final Properties settings = new Properties();
	private String direction;
	/** The stored records, in the order they were logged. */
	private final List<String> records = new ArrayList<>();
	/** What the push sends: records and DDL blocks (their lines joined by CR LF). */
	private final List<String> realtime = new ArrayList<>();
	private long clockOffset;
	private final List<String> received = Collections.synchronizedList(new ArrayList<>());

	private ServerSocket server;
	private InputStream serialIn;
	private OutputStream serialOut;
	private volatile boolean closed;
	/** Set by main: each command is printed. */
	private static boolean print;

	CulwayDevice(File data) throws IOException {
		List<String> lines = Files.readAllLines(data.toPath());
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.startsWith("$")) {
				records.add(line);
				realtime.add(line);
			} else if (line.startsWith("%")) {
				int end = ddlEnd(lines, i);
				realtime.add(String.join("\r\n", lines.subList(i, end + 1)));
				i = end;
			} else if (!line.startsWith("#") && line.contains("=")) {
				settings.setProperty(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
			}
		}
		direction = settings.getProperty("direction", "NB");
	}

	/** The index of a DDL block's last line (its message): header, S1 and S2 times, extra, quiescent, S2 strains. */
	private static int ddlEnd(List<String> lines, int header) {
		String[] counts = lines.get(header).substring(1).trim().split("\\s+");
		int s1 = Integer.parseInt(counts[0]), s2 = Integer.parseInt(counts[1]);
		int i = header + 1 + (s1 > 0 ? 1 : 0) + (s2 > 0 ? 1 : 0);
		if (lines.get(i).trim().startsWith(","))
			i++;
		return i + 1 + s2;
	}

	/** TCP on 127.0.0.1, port 0 for any free one. */
	public static CulwayDevice start(File data, int port) throws IOException {
		CulwayDevice device = new CulwayDevice(data);
		device.server = DeviceLine.tcp(port, "culway-device", device::serve);
		return device;
	}

	/** The station end of a serial line: a pty that socat made. */
	public static CulwayDevice startSerial(File data, String pty) throws IOException {
		CulwayDevice device = new CulwayDevice(data);
		device.serialIn = new FileInputStream(pty);
		device.serialOut = new FileOutputStream(pty);
		DeviceLine.serve("culway-device", device.serialIn, device.serialOut, device::serve);
		return device;
	}

	public int port() {
		return server.getLocalPort();
	}

	/** The commands received so far, in order. */
	public List<String> received() {
		return new ArrayList<>(received);
	}

	/** Sends the realtime records and DDL blocks on the serial line, gapMillis apart. */
	public void push(long gapMillis) throws IOException, InterruptedException {
		for (String item : realtime) {
			Thread.sleep(gapMillis);
			String text = item + "\r\n" + (item.startsWith("%") ? "\u0011" : "");
			synchronized (this) {
				serialOut.write(text.getBytes(StandardCharsets.US_ASCII));
				serialOut.flush();
			}
		}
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

	/** Reads command lines until the line ends, answering each. */
	private void serve(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while (!closed && (b = in.read()) >= 0) {
			b &= 0x7F;
			if (b != '\r' && b != '\n') {
				line.write(b);
				continue;
			}
			String command = line.toString(StandardCharsets.US_ASCII).trim();
			line.reset();
			if (command.isEmpty())
				continue;
			received.add(command);
			if (print)
				System.out.println("culway: " + command);
			List<String> reply = answer(command);
			if (reply != null) {
				StringBuilder text = new StringBuilder(command.contains("ATD") ? "\r\n" : "\r\n\r\n");
				for (String l : reply)
					text.append(l).append("\r\n");
				byte[] bytes = text.toString().getBytes(StandardCharsets.US_ASCII);
				boolean cut = command.equals("MLIST S2") && settings.containsKey("cut");
				synchronized (this) {
					out.write(bytes, 0, cut ? Math.min(bytes.length, Integer.parseInt(settings.getProperty("cut"))) : bytes.length);
					out.flush();
				}
				if (cut)
					return;
			}
		}
	}

	private static SimpleDateFormat utc(String pattern) {
		SimpleDateFormat result = new SimpleDateFormat(pattern);
		result.setTimeZone(TimeZone.getTimeZone("UTC"));
		result.setLenient(false);
		return result;
	}

	private String header() {
		return "* SC=" + settings.getProperty("station", "") + " " + direction + ", SITE=" + settings.getProperty("site", "")
				+ ", LANES=" + settings.getProperty("lanes", "1");
	}

	/** The reply lines, or null for a command that has none. */
	synchronized List<String> answer(String command) {
		long now = System.currentTimeMillis() + clockOffset;
		// A Hayes-style modem's ATD dials the number after it and reports CONNECT only once a
		// carrier answers, or NO CARRIER, BUSY and the like when none does; here any command
		// containing ATD gets CONNECT 9600 at once, the number is ignored, and no other modem
		// result is ever sent.
		if (command.contains("ATD"))
			return List.of("CONNECT 9600");
		String word = command.replaceFirst("^(DATE|TIME|MLIST|[A-Z]+).*$", "$1");
		String value = command.substring(word.length()).trim();
		try {
			switch (word) {
			case "HEAD":
				return List.of("CULWAY " + settings.getProperty("firmware", ""), header());
			case "SWAP":
				direction = direction.equals("NB") ? "SB" : "NB";
				return null;
			case "DATE":
				if (!value.isEmpty()) {
					String time = utc("HH:mm:ss.SSS").format(now);
					setClock(utc("yyyy-MM-dd HH:mm:ss.SSS").parse(value + " " + time).getTime());
				}
				return List.of(utc("yyyy-MM-dd  HHmm:ss").format(System.currentTimeMillis() + clockOffset));
			case "TIME":
				if (!value.isEmpty()) {
					String date = utc("yyyy-MM-dd").format(now);
					setClock(utc("yyyy-MM-dd HH:mm:ss").parse(date + " " + value).getTime());
				}
				return List.of(utc("HH:mm:ss").format(System.currentTimeMillis() + clockOffset));
			case "MLIST":
				if (!value.equals("S2"))
					break;
				List<String> listing = new ArrayList<>(List.of("* CULWAY CRD S2", header()));
				listing.addAll(records);
				listing.add("** END OF DATA");
				return listing;
			case "MNEW":
				records.clear();
				return List.of("NEW MEMORY");
			case "MFREE":
				long total = Long.parseLong(settings.getProperty("memory", "2048"));
				long used = (String.join("\r\n", records).length() + 999) / 1000;
				return List.of("Total: " + total + "k Free: " + (total - used) + "k Used: " + used + "k (" + (100 * used / total) + "%)");
			}
		} catch (ParseException e) {
			// a value the station cannot read
		}
		return List.of("** INVALID COMMAND");
	}

	private void setClock(long time) {
		clockOffset = time - System.currentTimeMillis();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2 && !(args.length == 4 && args[2].equals("push"))) {
			System.err.println("usage: standins.CulwayDevice <data file> <port | pty [push <ms>]>");
			System.exit(1);
		}
		File data = new File(args[0]);
		print = true;
		if (args[1].matches("\\d+")) {
			CulwayDevice device = start(data, Integer.parseInt(args[1]));
			System.out.println("Culway stand-in on 127.0.0.1:" + device.port());
		} else {
			CulwayDevice device = startSerial(data, args[1]);
			System.out.println("Culway stand-in on " + args[1]);
			if (args.length == 4) {
				device.push(Long.parseLong(args[3]));
				System.out.println("Culway stand-in: " + device.realtime.size() + " records and blocks pushed");
			}
		}
		Thread.currentThread().join();
	}
}
