/*
 * Stand-in for a Diamond Phoenix traffic counter (firmware 3.01) on TCP, for the polling system's
 * phoenix driver (com.oblario.polling.PhoenixPollingLogger). It answers from a data file read by
 * DiamondCounterData.
 *
 *   java -cp "target/classes:target/lib/*" standins.PhoenixDevice <port> <data file>
 *
 * listens on 127.0.0.1:<port> (0 picks one; the port is printed) until killed. Tests call
 * PhoenixDevice.start(0, dataFile) and close() it.
 */
package standins;

import static standins.DiamondCounterData.hex;
import static standins.DiamondCounterData.padded;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Each request ends in CR; each reply has the exact length the driver waits for:
 * <pre>
 * 05 CR        logon, 20 bytes: ACK, "PHO", blank, "301", custom code, board flag, yyyy/MM/dd
 * F00 CR       directory: echo, blank, header (31), 45 bytes a file, 3 bytes
 * IFF CR       status, 65 bytes
 * Rxx CR       select file xx (hex, from 1), 13 bytes: echo, blank, size (hex 6), CR LF
 * 15 CR        NAK: the first block, 132 bytes: SOH, block, ~block, 128 data, checksum
 * 06 CR        ACK: the next block, or EOT (04) after the last, which marks the file retrieved
 * </pre>
 * An unknown request or file gets the 13-byte error reply: echo, blank, "ERR", blank, code, CR LF.
 */
public class PhoenixDevice implements Closeable {
	private final DiamondCounterData data;
	private final ServerSocket server;

	private PhoenixDevice(ServerSocket server, DiamondCounterData data) {
		this.server = server;
		this.data = data;
	}

	public static PhoenixDevice start(int port, File dataFile) throws IOException {
		PhoenixDevice device = new PhoenixDevice(new ServerSocket(port, 5, InetAddress.getLoopbackAddress()), DiamondCounterData.load(dataFile));
		Thread t = new Thread(device::serve, "PhoenixDevice");
		t.setDaemon(true);
		t.start();
		return device;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		PhoenixDevice device = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Phoenix counter stand-in on 127.0.0.1:" + device.getPort());
		Thread.currentThread().join();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				session(s.getInputStream(), s.getOutputStream());
			} catch (IOException e) {
				// the client left, or the server was closed
			}
		}
	}

	private void session(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		DiamondCounterData.CounterFile selected = null;
		int block = 0;
		for (int b; (b = in.read()) >= 0;) {
			request.write(b);
			if (b != '\r') {
				continue;
			}
			byte[] req = request.toByteArray();
			request.reset();
			String echo = new String(req, StandardCharsets.ISO_8859_1);
			byte[] reply;
			synchronized (data) {
				if (req[0] == 0x05) {
					reply = ascii("\u0006PHO 301 _" + ZonedDateTime.now(ZoneOffset.UTC).toLocalDate().toString().replace('-', '/'));
				} else if (echo.equals("F00\r")) {
					reply = directory();
				} else if (echo.equals("IFF\r")) {
					reply = status();
				} else if (req[0] == 'R' && req.length == 4 && fileNumber(echo) > 0 && fileNumber(echo) <= data.files.size()) {
					selected = data.files.get(fileNumber(echo) - 1);
					block = 0;
					reply = ascii(echo + " " + hex(selected.bytes().length, 6) + "\r\n");
				} else if ((req[0] == 0x15 || req[0] == 0x06) && selected != null) {
					byte[] file = selected.bytes();
					block = req[0] == 0x15 ? 1 : block + 1;
					if ((block - 1) * 128 >= file.length) {
						selected.retrieved = true;
						selected = null;
						reply = new byte[] {0x04};
					} else {
						reply = block(file, block);
					}
				} else {
					reply = ascii(echo + " ERR " + (req[0] == 'R' || req[0] == 0x15 || req[0] == 0x06 ? "05" : "00") + "\r\n");
				}
			}
			out.write(reply);
			out.flush();
		}
	}

	/** The file number of an Rxx request, or -1. */
	private static int fileNumber(String request) {
		try {
			return Integer.parseInt(request.substring(1, 3), 16);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Block n (from 1) of the file: SOH, n, ~n, 128 bytes (padded with 1A), checksum. */
	private static byte[] block(byte[] file, int n) {
		byte[] result = new byte[132];
		result[0] = 0x01;
		result[1] = (byte) n;
		result[2] = (byte) ~n;
		int from = (n - 1) * 128;
		for (int i = 0; i < 128; i++) {
			result[3 + i] = from + i < file.length ? file[from + i] : 0x1A;
		}
		int sum = 0;
		for (int i = 3; i < 131; i++) {
			sum += result[i] & 0xFF;
		}
		result[131] = (byte) sum;
		return result;
	}

	/** The data file's memory less the files' bytes. */
	private long free() {
		long used = 0;
		for (DiamondCounterData.CounterFile f : data.files) {
			used += f.bytes().length;
		}
		return data.memory - used;
	}

	private byte[] directory() {
		StringBuilder sb = new StringBuilder("F00\r ");
		// RAM files, MMC files (ignored), open flag, free space, then the MMC fields
		sb.append(hex(data.files.size(), 2)).append("00").append(data.collecting ? '1' : '0').append(hex(free(), 6));
		sb.append("0000").append("0000").append(hex(0, 6)).append(hex(0, 6));
		for (int i = 0; i < data.files.size(); i++) {
			DiamondCounterData.CounterFile f = data.files.get(i);
			sb.append(new String(padded(f.site, 15), StandardCharsets.US_ASCII)).append('1').append(hex(i + 1, 2));
			sb.append(hex(f.bytes().length, 6)).append(f.retrieved ? '1' : '0');
			sb.append(mdyhm(f.start)).append(mdyhm(f.stop));
		}
		return ascii(sb.append("\r\n\u0003").toString());
	}

	/** month, day, 2-digit year, hour, minute, hex 2 each */
	private static String mdyhm(long time) {
		ZonedDateTime t = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(time), ZoneOffset.UTC);
		return hex(t.getMonthValue(), 2) + hex(t.getDayOfMonth(), 2) + hex(t.getYear() % 100, 2) + hex(t.getHour(), 2) + hex(t.getMinute(), 2);
	}

	private byte[] status() {
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		long notRetrieved = data.files.stream().filter(f -> !f.retrieved).count();
		StringBuilder sb = new StringBuilder("IFF\r ");
		sb.append(hex(free(), 6)).append(hex(data.files.size(), 2)).append(hex(notRetrieved, 2));
		sb.append("0000").append("0000").append(hex(0, 6)).append(hex(0, 6));
		sb.append('0').append(data.collecting ? '1' : '0');
		sb.append(hex(now.getHour(), 2)).append(hex(now.getMinute(), 2)).append(hex(now.getSecond(), 2)).append(hex(now.getDayOfWeek().getValue(), 2));
		sb.append(hex(now.getMonthValue(), 2)).append(hex(now.getDayOfMonth(), 2)).append(hex(now.getYear() % 100, 2));
		sb.append(hex(now.getDayOfMonth(), 2)).append('1').append(hex(data.battery, 2)).append('0').append("FF").append(hex(data.temperature, 4));
		return ascii(sb.append("\r\n").toString());
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}
}
