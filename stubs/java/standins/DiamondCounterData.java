/*
 * Part of the stand-ins for Diamond traffic counters (PhoenixDevice, RR3Device): the counter's
 * state and its recorded files, read from a text file, and each file's bytes as the counter
 * stores them (UBF, the layout com.deus.wim.ird.IRDTCCBinaryReader reads).
 */
package standins;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * The data file, one key=value a line (# starts a comment), times in UTC as yyyy-MM-dd HH:mm[:ss[.SSS]]:
 * <pre>
 * serial=RR3-0042          the counter's serial number
 * site=HWY19 NB            station (site) ID, info1, info2 and user, as the counter was started
 * info1=... info2=... user=...
 * inputs=2                 sensor inputs
 * collecting=true          whether it records now (a Phoenix's last file is then still open)
 * battery=87               % (RR3), or tenths of a volt (Phoenix)
 * temperature=2349         hundredths of a degree C
 * memory=4096              memory, bytes (Phoenix) or 2K pages (RR3)
 * voltage=1260             battery voltage, hundredths of a volt (RR3)
 * batterydates=2024-01,2029-01  the battery's installation and expiry months (RR3)
 * file=START,STOP,new      a recorded file with the texts above; new or retrieved
 * vehicle=TIME,INPUT       an activation of the input (from 0) in the file above
 * </pre>
 */
public class DiamondCounterData {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm[:ss[.SSS]]");

	public String serial = "";
	public String site = "";
	public String info1 = "";
	public String info2 = "";
	public String user = "";
	public int inputs = 1;
	public boolean collecting;
	public int battery = 100;
	public int temperature = 2000;
	public long memory = 4096;
	public int voltage = 1260;
	public YearMonth batteryInstalled = YearMonth.of(2024, 1);
	public YearMonth batteryExpires = YearMonth.of(2029, 1);
	public final List<CounterFile> files = new ArrayList<>();

	/** A file in the counter's memory. */
	public class CounterFile {
		public final long start;
		public final long stop;
		public boolean retrieved;
		public final String site = DiamondCounterData.this.site;
		public final String info1 = DiamondCounterData.this.info1;
		public final String info2 = DiamondCounterData.this.info2;
		public final String user = DiamondCounterData.this.user;
		/** {time, input} */
		public final List<long[]> vehicles = new ArrayList<>();

		CounterFile(long start, long stop, boolean retrieved) {
			this.start = start;
			this.stop = stop;
			this.retrieved = retrieved;
		}

		/** The file as the counter stores it. */
		public byte[] bytes() {
			ByteBuffer b = ByteBuffer.allocate(163 + 5 * vehicles.size()).order(ByteOrder.LITTLE_ENDIAN);
			b.put("UBF".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) inputs).put(new byte[3]);
			b.putLong(start).putLong(stop);
			b.put(padded(serial, 15)).put(padded(site, 30)).put(padded(info1, 30)).put(padded(info2, 30)).put(padded(user, 30));
			b.putInt(vehicles.size());
			for (long[] v : vehicles) {
				b.putInt((int) (v[0] - start)).put((byte) v[1]);
			}
			return b.array();
		}
	}

	public static DiamondCounterData load(File f) throws IOException {
		DiamondCounterData d = new DiamondCounterData();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0) {
				continue;
			}
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			String[] parts = value.split(",");
			switch (key) {
				case "serial" -> d.serial = value;
				case "site" -> d.site = value;
				case "info1" -> d.info1 = value;
				case "info2" -> d.info2 = value;
				case "user" -> d.user = value;
				case "inputs" -> d.inputs = Integer.parseInt(value);
				case "collecting" -> d.collecting = Boolean.parseBoolean(value);
				case "battery" -> d.battery = Integer.parseInt(value);
				case "temperature" -> d.temperature = Integer.parseInt(value);
				case "memory" -> d.memory = Long.parseLong(value);
				case "voltage" -> d.voltage = Integer.parseInt(value);
				case "batterydates" -> {
					d.batteryInstalled = YearMonth.parse(parts[0].trim());
					d.batteryExpires = YearMonth.parse(parts[1].trim());
				}
				case "file" -> d.files.add(d.new CounterFile(time(parts[0]), time(parts[1]), parts[2].trim().equals("retrieved")));
				case "vehicle" -> d.files.get(d.files.size() - 1).vehicles.add(new long[] {time(parts[0]), Integer.parseInt(parts[1].trim())});
				default -> throw new IOException("Unknown key " + key + " in " + f);
			}
		}
		return d;
	}

	/** ms (UTC) of the text */
	static long time(String text) {
		return LocalDateTime.parse(text.trim(), TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	/** The text cut or padded with blanks to the length, ASCII. */
	static byte[] padded(String text, int length) {
		return String.format("%-" + length + "." + length + "s", text).getBytes(StandardCharsets.US_ASCII);
	}

	/** The value as upper-case hex digits, zero padded to the width. */
	static String hex(long value, int width) {
		return String.format("%0" + width + "X", value);
	}
}
