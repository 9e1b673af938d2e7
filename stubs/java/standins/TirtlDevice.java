/*
 * Stand-in for a TIRTL sensor (an infrared traffic logger beside the road) and for the quarter-hour
 * vehicle files that its network server keeps. It answers the sensor's text protocol as the tirtl
 * driver speaks it (com.mibevia.tirtl): one command a line; the reply lines are cut 4 characters
 * in, the last is ".OK [value]" or ".ERROR <id> <message>". Commands: login authenticate <user>
 * <password> (needed first), get date (".OK dd MM yyyy"), get time (".OK HH:mm:ss"), help,
 * async enable, traffic vehicle async enable; after the last two it pushes the vehicles of its data
 * file as ">tr" lines, one each interval, round and round, each stamped with the time it is sent.
 *
 * The data file is the sensor's vehicle CSV (first line the field names TAG,TIME,LANE,VEL(kph:2),
 * AXLES,WB(mm),CLASS,NAME,NANO,AVEL(kph:2),ASIZE(mm),AEDGES,ASPACE(mm); per-axle values separated by
 * ';'), with TIME a time of day (HH:mm:ss.SSS).
 *
 *   java -cp "target/classes:target/lib/*" standins.TirtlDevice <port> <vehicles.csv> <user> <password> [interval ms, 1000]
 *     listens on 127.0.0.1 (port 0: a free one) and prints "TIRTL sensor on 127.0.0.1:<port>".
 *   java -cp "target/classes:target/lib/*" standins.TirtlDevice files <vehicles.csv> <folder> <station> <time zone> <days>
 *     writes the days' vehicle files as the network server keeps them, for an SFTP server to serve
 *     (standins.SftpServer): <folder>/<station>/<station>_<yyyyMMdd>_<HHmm><+hhmm>_15m_vehicle.csv.bz2,
 *     96 a day (the data file's vehicles of that quarter hour, TIME as date and time), for today
 *     (UTC date) and the days before it; +hhmm is the zone's whole-hour offset at the day's start.
 * In tests: TirtlDevice d = TirtlDevice.start(0, file, "user", "pw", 50); d.getPort(); d.stop();
 * and TirtlDevice.writeFiles(file, folder, station, zone, firstDay, days).
 */
package standins;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

public class TirtlDevice {

	private static final String[] HELP = {
			"login authenticate <user> <password> - log in",
			"get date - the date, dd MM yyyy",
			"get time - the time, HH:mm:ss",
			"async enable - turn on asynchronous messages",
			"traffic vehicle async enable - send each vehicle as it passes (>tr)",
			"help - this list" };

	private ServerSocket server;
	private final String header;
	private final List<String[]> vehicles;
	private final String user, password;
	private final long interval;

	private TirtlDevice(File data, String user, String password, long interval) throws Exception {
		List<String> lines = Files.readAllLines(data.toPath());
		this.header = lines.get(0);
		this.vehicles = new ArrayList<>();
		for (String line : lines.subList(1, lines.size()))
			if (!line.isBlank())
				vehicles.add(line.trim().split(",", -1));
		this.user = user;
		this.password = password;
		this.interval = interval;
	}

	/** Starts the sensor on 127.0.0.1:port (0: a free port). */
	public static TirtlDevice start(int port, File data, String user, String password, long interval) throws Exception {
		TirtlDevice device = new TirtlDevice(data, user, password, interval);
		device.server = DeviceLine.tcp(port, "TIRTL sensor", device::serve);
		return device;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws Exception {
		server.close();
	}

	private void serve(InputStream is, OutputStream os) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(is, StandardCharsets.US_ASCII));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.US_ASCII));
		boolean loggedIn = false, async = false;
		String line;
		while ((line = in.readLine()) != null) {
			String[] cmd = line.trim().split("\\s+");
			String command = String.join(" ", cmd);
			synchronized (out) {
				if (cmd.length == 4 && command.startsWith("login authenticate ")) {
					loggedIn = user.equals(cmd[2]) && password.equals(cmd[3]);
					out.print(loggedIn ? ".OK\r\n" : ".ERROR 3 login failed\r\n");
				} else if (!loggedIn) {
					out.print(".ERROR 2 not logged in\r\n");
				} else if (command.equals("get date")) {
					out.print(".OK " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd MM yyyy")) + "\r\n");
				} else if (command.equals("get time")) {
					out.print(".OK " + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "\r\n");
				} else if (command.equals("help")) {
					for (String h : HELP)
						out.print("... " + h + "\r\n");
					out.print(".OK\r\n");
				} else if (command.equals("async enable")) {
					async = true;
					out.print(".OK\r\n");
				} else if (command.equals("traffic vehicle async enable") && async) {
					out.print(".OK\r\n");
					Thread t = new Thread(() -> push(out), "TIRTL vehicles");
					t.setDaemon(true);
					t.start();
				} else {
					out.print(".ERROR 1 unknown command: " + command + "\r\n");
				}
				out.flush();
			}
		}
	}

	/** Sends the vehicles, each stamped with the time it is sent, until the client goes. */
	private void push(PrintWriter out) {
		try {
			for (int i = 0; !out.checkError(); i = (i + 1) % vehicles.size()) {
				Thread.sleep(interval);
				String[] v = vehicles.get(i).clone();
				v[1] = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"));
				synchronized (out) {
					out.print(">tr " + String.join(" ", v) + "\r\n");
					out.flush();
				}
			}
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * Writes the vehicle files of the days firstDay, firstDay-1, ... (days of them) into
	 * folder/station/.
	 */
	public static void writeFiles(File data, File folder, String station, String zone, LocalDate firstDay, int days) throws Exception {
		TirtlDevice d = new TirtlDevice(data, null, null, 0);
		File dir = new File(folder, station);
		dir.mkdirs();
		for (int n = 0; n < days; n++) {
			LocalDate day = firstDay.minusDays(n);
			int offsetHours = ZoneId.of(zone).getRules().getOffset(day.atStartOfDay().toInstant(ZoneOffset.UTC)).getTotalSeconds() / 3600;
			for (int q = 0; q < 96; q++) {
				LocalTime from = LocalTime.of(q / 4, (q % 4) * 15);
				String name = String.format("%s_%s_%02d%02d%s%02d00_15m_vehicle.csv.bz2", station, day.format(DateTimeFormatter.BASIC_ISO_DATE),
						from.getHour(), from.getMinute(), offsetHours < 0 ? "-" : "+", Math.abs(offsetHours));
				try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new BZip2CompressorOutputStream(new FileOutputStream(new File(dir, name)), 1), StandardCharsets.US_ASCII))) {
					pw.print(d.header + "\r\n");
					for (String[] v : d.vehicles) {
						LocalTime t = LocalTime.parse(v[1]);
						if (!t.isBefore(from) && (q == 95 || t.isBefore(from.plusMinutes(15)))) {
							String[] w = v.clone();
							w[1] = day.atTime(t).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"));
							pw.print(String.join(",", w) + "\r\n");
						}
					}
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("files")) {
			writeFiles(new File(args[1]), new File(args[2]), args[3], args[4], LocalDate.now(ZoneOffset.UTC), Integer.parseInt(args[5]));
			System.out.println("TIRTL files of " + args[5] + " days in " + new File(args[2], args[3]));
			return;
		}
		TirtlDevice d = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3], args.length > 4 ? Long.parseLong(args[4]) : 1000);
		System.out.println("TIRTL sensor on 127.0.0.1:" + d.getPort());
		Thread.currentThread().join();
	}
}
