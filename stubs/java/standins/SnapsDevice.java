/*
 * Stand-in for a Pelvitia "snaps" traffic sensor on Telnet, as the `snaps` realtime driver
 * (com.pelvitia.snaps.SnapsLogger) reaches it: on each connection it sends the lines of a records
 * file, one every interval, each as a text record ended by NUL (the layout is at the top of
 * com.deus.wim.pelvitia.PelvitiaRecParser; blank lines and lines starting with '#' are skipped),
 * then stays connected. It answers a Telnet "are you there" (IAC AYT) with a line break, which the
 * driver drops between records; other Telnet commands are ignored.
 *
 * Start: standins.SnapsDevice <port> <records file> [interval ms, default 1000]
 *   (127.0.0.1, port 0 picks a free one; tests call SnapsDevice.start(0, file, ms) and close the
 *   returned socket.) It prints "snaps: connected", "snaps: sent <n> records", "snaps: AYT answered".
 */
package standins;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * serve starts a daemon thread that sleeps one interval before each record and writes it ended by
 * NUL, while the caller's thread reads the input for IAC AYT. Both write under a lock on the
 * stream, so an answer never splits a record. When the input ends, the sender is interrupted.
 */
public class SnapsDevice {
	private static final int IAC = 255, AYT = 246;

	/** Serves the records of the file on 127.0.0.1:port (0 for a free port) until the socket is closed. */
	public static ServerSocket start(int port, Path records, long intervalMs) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(records, StandardCharsets.US_ASCII))
			if (!line.isBlank() && !line.startsWith("#"))
				lines.add(line.trim());
		return DeviceLine.tcp(port, "snaps device", (in, out) -> serve(lines, intervalMs, in, out));
	}

	private static void serve(List<String> records, long intervalMs, InputStream in, OutputStream out) throws IOException {
		System.out.println("snaps: connected");
		Thread sender = new Thread(() -> {
			try {
				int n = 0;
				for (String record : records) {
					Thread.sleep(intervalMs);
					write(out, (record + '\0').getBytes(StandardCharsets.US_ASCII));
					n++;
				}
				System.out.println("snaps: sent " + n + " records");
			}
			catch (IOException | InterruptedException e) {
				// the driver went
			}
		}, "snaps records");
		sender.setDaemon(true);
		sender.start();
		try {
			for (int b, last = -1; (b = in.read()) >= 0; last = b)
				if (last == IAC && b == AYT) {
					write(out, "\r\n".getBytes(StandardCharsets.US_ASCII));
					System.out.println("snaps: AYT answered");
				}
		}
		finally {
			sender.interrupt();
		}
	}

	private static void write(OutputStream out, byte[] bytes) throws IOException {
		synchronized (out) {
			out.write(bytes);
			out.flush();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: standins.SnapsDevice <port> <records file> [interval ms]");
			System.exit(1);
		}
		ServerSocket server = start(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 ? Long.parseLong(args[2]) : 1000);
		System.out.println("snaps device on 127.0.0.1:" + server.getLocalPort());
		Thread.currentThread().join();
	}
}
