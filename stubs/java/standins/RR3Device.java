/*
 * Stand-in for a Diamond RR3 (Road Runner III) traffic counter on a serial line, for the polling
 * system's rr3 driver (com.oblario.rr3.polling.RR3PollingLogger) and RR3PollingLoggerActivation.
 * It answers from a data file read by DiamondCounterData. The line is one end of a socat pty pair:
 *
 *   socat pty,raw,echo=0,link=/tmp/ttyI19a pty,raw,echo=0,link=/tmp/ttyI19b &
 *   java -cp "target/classes:target/lib/*" standins.RR3Device /tmp/ttyI19b <data file>
 *
 * and the driver opens the other end (-Dgnu.io.rxtx.SerialPorts=/tmp/ttyI19a, commport
 * /tmp/ttyI19a). It runs until the pair goes away or it is killed. Tests call
 * RR3Device.start(ttyFile, dataFile). Baud rates mean nothing on a pty.
 */
package standins;

import static standins.DiamondCounterData.hex;
import static standins.DiamondCounterData.padded;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Commands end in CR, except 05 (logon), 15 (NAK) and 06 (ACK). A reply echoes the command and one
 * byte, then has the exact length the driver waits for:
 * <pre>
 * 05           logon, 22 bytes
 * DI           directory: file count (hex 4), 169 bytes a file, CR LF
 * ST           clock, memory, state, lane counts, battery, temperature: 228 bytes
 * GS           serial (15), site, info1, info2, user (30 each), setup: 355 bytes
 * SO           stop: "SOOK"
 * SA=...       start with site, info1, info2, user (30 each) ...: 249 bytes
 * RH=nnnn0001  select file nnnn (decimal): size (hex 8, one 2K page more than is sent): 31 bytes
 * 15           NAK: the first 1K block, 1029 bytes: STX, block, ~block, 1024 data, CRC-16
 * 06           ACK: the next block, or 04 04 04 04 04 after the last, which marks the file retrieved
 * </pre>
 * An unknown command or file gets echo, blank, "ERR", blank, code, CR LF.
 */
public class RR3Device {
	private final DiamondCounterData data;
	private DiamondCounterData.CounterFile selected;
	private int block;

	private RR3Device(DiamondCounterData data) {
		this.data = data;
	}

	/** Serves the counter on the tty (a pty end) in a daemon thread. */
	public static void start(File tty, File dataFile) throws IOException {
		RR3Device device = new RR3Device(DiamondCounterData.load(dataFile));
		InputStream in = new FileInputStream(tty);
		OutputStream out = new FileOutputStream(tty);
		Thread t = new Thread(() -> {
			try {
				device.serve(in, out);
			} catch (IOException e) {
				// the pty pair went away
			}
		}, "RR3Device");
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		RR3Device device = new RR3Device(DiamondCounterData.load(new File(args[1])));
		System.out.println("RR3 counter stand-in on " + args[0]);
		try (InputStream in = new FileInputStream(args[0]); OutputStream out = new FileOutputStream(args[0])) {
			device.serve(in, out);
		} catch (IOException e) {
			System.out.println("RR3 counter stand-in: the line is gone (" + e.getMessage() + ")");
		}
	}

	private void serve(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			byte[] reply;
			if (command.size() == 0 && (b == 0x05 || b == 0x15 || b == 0x06)) {
				reply = control(b);
			} else {
				command.write(b);
				if (b != '\r') {
					continue;
				}
				reply = command(command.toString(StandardCharsets.ISO_8859_1));
				command.reset();
			}
			out.write(reply);
			out.flush();
		}
	}

	private byte[] control(int b) {
		if (b == 0x05) {
			return ascii("\u0005\n" + String.format("%-20.20s", "RR3 " + data.serial));
		}
		if (selected == null) {
			return ascii((char) b + " ERR 05\r\n");
		}
		byte[] file = selected.bytes();
		block = b == 0x15 ? 1 : block + 1;
		if ((block - 1) * 1024 >= file.length) {
			selected.retrieved = true;
			selected = null;
			return new byte[] {4, 4, 4, 4, 4};
		}
		byte[] result = new byte[1029];
		result[0] = 0x02;
		result[1] = (byte) block;
		result[2] = (byte) ~block;
		int from = (block - 1) * 1024;
		for (int i = 0; i < 1024; i++) {
			result[3 + i] = from + i < file.length ? file[from + i] : 0x1A;
		}
		int crc = 0;
		for (int i = 3; i < 1027; i++) {
			crc ^= (result[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		result[1027] = (byte) (crc >> 8);
		result[1028] = (byte) crc;
		return result;
	}

	private byte[] command(String c) {
		String echo = c + "\n";
		if (c.equals("DI\r")) {
			StringBuilder sb = new StringBuilder(echo).append(hex(data.files.size(), 4));
			for (int i = 0; i < data.files.size(); i++) {
				DiamondCounterData.CounterFile f = data.files.get(i);
				sb.append(' ').append(hex(i + 1, 4)).append(hex(pages(f), 8));
				sb.append(text(f.site, 30)).append(text(f.info1, 30)).append(text(f.info2, 30)).append(text(f.user, 30));
				sb.append(f.retrieved ? "00" : "01").append("00").append(date(f.start)).append(date(f.stop));
				sb.append(hex((f.stop - f.start) / 60000, 8));
			}
			return ascii(sb.append("\r\n").toString());
		}
		if (c.equals("ST\r")) {
			return ascii(String.format("%-228s", echo + status()));
		}
		if (c.equals("GS\r")) {
			String s = echo + text(data.serial, 15) + text(data.site, 30) + text(data.info1, 30) + text(data.info2, 30) + text(data.user, 30);
			s = String.format("%-173s", s) + "0".repeat(96);
			return ascii(String.format("%-353s", s) + "\r\n");
		}
		if (c.equals("SO\r")) {
			data.collecting = false;
			return ascii("SOOK");
		}
		if (c.startsWith("SA=") && c.length() == 244) {
			data.site = c.substring(3, 33).trim();
			data.info1 = c.substring(33, 63).trim();
			data.info2 = c.substring(63, 93).trim();
			data.user = c.substring(93, 123).trim();
			data.collecting = true;
			return ascii(echo + "OK\r\n");
		}
		if (c.matches("RH=\\d{4}0001\r") && Integer.parseInt(c.substring(3, 7)) >= 1 && Integer.parseInt(c.substring(3, 7)) <= data.files.size()) {
			selected = data.files.get(Integer.parseInt(c.substring(3, 7)) - 1);
			return ascii(echo + hex(selected.bytes().length + 2048, 8) + hex(1024, 4) + "    \r\n");
		}
		return ascii(echo.replace("\n", " ") + "ERR " + (c.startsWith("RH=") ? "05" : "00") + "\r\n");
	}

	private String status() {
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		long used = 0;
		long minutes = 0;
		int unretrieved = 0;
		int firstUnretrieved = 0;
		int[] lanes = new int[4];
		for (int i = 0; i < data.files.size(); i++) {
			DiamondCounterData.CounterFile f = data.files.get(i);
			used += pages(f);
			minutes += (f.stop - f.start) / 60000;
			if (!f.retrieved && unretrieved++ == 0) {
				firstUnretrieved = i + 1;
			}
			for (long[] v : f.vehicles) {
				lanes[(int) v[1] % 4]++;
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append(hex(now.getHour(), 2)).append(hex(now.getMinute(), 2)).append(hex(now.getSecond(), 2));
		sb.append(hex(now.getMonthValue(), 2)).append(hex(now.getDayOfMonth(), 2)).append(hex(now.getYear(), 4)).append(hex(now.getDayOfWeek().getValue() % 7, 2));
		sb.append(hex(data.memory, 6)).append(hex(used, 6)).append("00").append(data.collecting ? '1' : '0').append('0');
		sb.append(hex(data.files.size(), 4)).append(hex(unretrieved, 4)).append(hex(firstUnretrieved, 4)).append(hex(data.inputs, 2));
		for (int lane : lanes) {
			sb.append(hex(lane, 8));
		}
		sb.append(hex(data.battery, 4)).append(hex(data.voltage, 4));
		sb.append(hex(data.batteryInstalled.getMonthValue(), 2)).append(hex(data.batteryInstalled.getYear(), 4));
		sb.append(hex(data.batteryExpires.getMonthValue(), 2)).append(hex(data.batteryExpires.getYear(), 4));
		return sb.append(hex(minutes, 8)).append(hex(data.temperature, 4)).toString();
	}

	/** 2K pages a file takes: a setup page and its data */
	private static long pages(DiamondCounterData.CounterFile f) {
		return 1 + (f.bytes().length + 2047) / 2048;
	}

	/** month, day, year (hex 4 with its byte pairs swapped), hour, minute */
	private static String date(long time) {
		ZonedDateTime t = ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.UTC);
		String y = hex(t.getYear(), 4);
		return hex(t.getMonthValue(), 2) + hex(t.getDayOfMonth(), 2) + y.substring(2) + y.substring(0, 2) + hex(t.getHour(), 2) + hex(t.getMinute(), 2);
	}

	private static String text(String s, int length) {
		return new String(padded(s, length), StandardCharsets.US_ASCII);
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}
}
