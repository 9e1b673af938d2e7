/*
 * Stand-in for an ECM Hestia weigh-in-motion station, as the `hestia` polling driver
 * (com.welrivex.hestia.polling) and WIMShot's `hestia` device (com.welrivex.hestia.HestiaLogger,
 * HestiaCOMLogger) talk to it, on TCP 127.0.0.1 or on one end of a socat pty pair.
 *
 * Start: standins.HestiaDevice <data file> <port | pty> [realtime]
 *   (port 0 picks a free one; tests call HestiaDevice.start(data, 0, realtime) and close the
 *   returned socket.) It prints each request it answers ("hestia: LTAB F121/S").
 *
 * The data file: "id=<station>" and "lanes=<n>" lines, then one vehicle a line as the 38
 * comma-separated integers of a Hestia record (lane, direction, month, day, year, hour, minute,
 * second, hundredths, vehicle number, axles, class, GVW in 100 kg, length in cm, speed in km/h,
 * 11 axle spacings in cm, 12 axle weights in 100 kg); '#' starts a comment. The station's clock is
 * UTC; the vehicles' days are moved, all by the same number of days, so that the last day of the
 * file is yesterday. All vehicles are in the station's memory until a read clears it.
 *
 * Polling dialogue: a request is an ASCII line ended by CR; a reply starts with '!' and ends
 * with '!' ("!!" after data), with no '!' inside.
 *   LCONF /M, LCONF /I, LCONF /V  the measures, the identification, the lanes
 *   LOCTET MAITRE, -1120EOCTET ECOM21  "!OK\r\n!"
 *   -1190ETATMEM                   the number of vehicles in memory
 *   INITVID                        "!" alone
 *   VIDEMEM /S [/I]                '!', the vehicles in memory (the 38 fields, CR LF a vehicle),
 *                                  "!!"; with /I the memory is then cleared
 *   LTAB F<n>/S                    '!', the 17046-byte statistics table of the day n-120 days
 *                                  before today (F121 is yesterday), "!!": a header line, then one
 *                                  line per hour and lane: hour,lane,vehicles,mean speed,
 *                                  total tonnes,vehicles of class 1..13; spaces up to 17046 bytes
 *   anything else                  "!ERREUR\r\n!"
 * On a pty it also answers a modem's "AT...": "ATD..." with CONNECT 9600, others with OK.
 *
 * Realtime (third argument "realtime"): 1 s after a connection it sends each vehicle of the file,
 * 300 ms apart, as "RT <," + the 38 fields + ">\r\n", and then keeps the line open.
 */
package standins;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HestiaDevice {

	public static final int STAT_SIZE = 17046;

	private String id = "001";
	private int lanes = 1;
	private final List<int[]> vehicles = new ArrayList<int[]>();
	private final List<int[]> memory = new ArrayList<int[]>();

	public static HestiaDevice load(File data) throws IOException {
		HestiaDevice result = new HestiaDevice();
		for (String line : Files.readAllLines(data.toPath())) {
			line = line.replaceAll("#.*", "").trim();
			if (line.startsWith("id="))
				result.id = line.substring(3).trim();
			else if (line.startsWith("lanes="))
				result.lanes = Integer.parseInt(line.substring(6).trim());
			else if (!line.isEmpty()) {
				String[] fields = line.split(",");
				int[] v = new int[38];
				for (int i = 0; i < 38; i++)
					v[i] = Integer.parseInt(fields[i].trim());
				result.vehicles.add(v);
			}
		}
		LocalDate last = null;
		for (int[] v : result.vehicles)
			if (last == null || day(v).isAfter(last))
				last = day(v);
		for (int[] v : result.vehicles) {
			LocalDate moved = day(v).plusDays(LocalDate.now(ZoneOffset.UTC).minusDays(1).toEpochDay() - last.toEpochDay());
			v[2] = moved.getMonthValue();
			v[3] = moved.getDayOfMonth();
			v[4] = moved.getYear();
		}
		result.memory.addAll(result.vehicles);
		return result;
	}

	private static LocalDate day(int[] v) {
		return LocalDate.of(v[4] < 100 ? 2000 + v[4] : v[4], v[2], v[3]);
	}

	/** Serves the device on 127.0.0.1:port (0 for a free port) until the socket is closed. */
	public static ServerSocket start(File data, int port, boolean realtime) throws IOException {
		HestiaDevice device = load(data);
		return DeviceLine.tcp(port, "hestia", (in, out) -> device.serve(in, out, realtime));
	}

	/** Answers the requests of one line (or pushes the vehicles in realtime) until it closes. */
	void serve(InputStream in, OutputStream out, boolean realtime) throws IOException {
		if (realtime) {
			for (int[] v : vehicles) {
				pause(v == vehicles.get(0) ? 1000 : 300);
				out.write(("RT <," + fields(v) + ">\r\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
			while (in.read() >= 0) {
				// keeps the line open until the other end closes it
			}
			return;
		}
		StringBuilder request = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			if (c != '\r' && c != '\n') {
				request.append((char) (c & 0x7F));
				continue;
			}
			if (request.length() == 0)
				continue;
			String command = request.toString().trim();
			request.setLength(0);
			System.out.println("hestia: " + command);
			out.write(answer(command).getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
	}

	private synchronized String answer(String command) {
		if (command.toUpperCase().startsWith("AT"))
			return command.toUpperCase().startsWith("ATD") ? "\r\nCONNECT 9600\r\n" : "\r\nOK\r\n";
		switch (command) {
		case "LCONF /M":
			return "!MESURES: POIDS ESSIEUX, VITESSE, LONGUEUR, SILHOUETTE\r\n!";
		case "LCONF /I":
			return "!STATION " + id + " HESTIA\r\n!";
		case "LCONF /V":
			return "!VOIES " + lanes + "\r\n!";
		case "LOCTET MAITRE":
		case "-1120EOCTET ECOM21":
			return "!OK\r\n!";
		case "-1190ETATMEM":
			return "!MEMOIRE " + memory.size() + " VEHICULES\r\n!";
		case "INITVID":
			return "!";
		case "VIDEMEM /S":
		case "VIDEMEM /S /I":
			StringBuilder mem = new StringBuilder("!");
			for (int[] v : memory)
				mem.append(fields(v)).append("\r\n");
			if (command.endsWith("/I"))
				memory.clear();
			return mem.append("!!").toString();
		default:
			if (command.matches("LTAB F\\d+/S"))
				return "!" + statistics(Integer.parseInt(command.substring(6, command.length() - 2))) + "!!";
			return "!ERREUR\r\n!";
		}
	}

	/** The statistics table F<n>: the vehicles of the day n-120 days before today, by hour and lane. */
	private String statistics(int n) {
		LocalDate day = LocalDate.now(ZoneOffset.UTC).minusDays(n - 120);
		StringBuilder table = new StringBuilder("F" + n + " " + day + " STATION " + id + "\r\n");
		for (int hour = 0; hour < 24; hour++) {
			for (int lane = 1; lane <= lanes; lane++) {
				int count = 0, speeds = 0, weight = 0;
				int[] classes = new int[14];
				for (int[] v : vehicles) {
					if (day(v).equals(day) && v[5] == hour && v[0] == lane) {
						count++;
						speeds += v[14];
						weight += v[12];
						if (v[11] >= 1 && v[11] <= 13)
							classes[v[11]]++;
					}
				}
				table.append(String.format(Locale.ROOT, "%02d,%d,%d,%.1f,%.1f", hour, lane, count, count == 0 ? 0.0 : speeds / (double) count, weight / 10.0));
				for (int k = 1; k <= 13; k++)
					table.append(',').append(classes[k]);
				table.append("\r\n");
			}
		}
		return table.append(" ".repeat(STAT_SIZE - table.length())).toString();
	}

	private static void pause(long ms) throws IOException {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private static String fields(int[] v) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length; i++)
			sb.append(i == 0 ? "" : ",").append(v[i]);
		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		boolean realtime = args.length > 2 && args[2].equals("realtime");
		if (args[1].matches("\\d+")) {
			ServerSocket server = start(new File(args[0]), Integer.parseInt(args[1]), realtime);
			System.out.println("hestia: station on 127.0.0.1:" + server.getLocalPort());
			Thread.currentThread().join();
		}
		HestiaDevice device = load(new File(args[0]));
		DeviceLine.serve("hestia " + args[1], new FileInputStream(args[1]), new FileOutputStream(args[1]), (in, out) -> device.serve(in, out, realtime));
		Thread.currentThread().join();
	}
}
