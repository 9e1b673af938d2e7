/*
 * Shared by the device stand-ins that answer a driver over TCP or on a serial line (one end of a
 * socat pty pair): the accept loop on 127.0.0.1, and each dialogue served on a daemon thread until
 * its line ends.
 */
package standins;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

final class DeviceLine {

	/** Reads requests from in and writes the answers to out until the line ends. */
	interface Dialogue {
		void serve(InputStream in, OutputStream out) throws IOException;
	}

	/** A server on 127.0.0.1 (port 0 for any free one) serving each connection; closing it ends the loop. */
	static ServerSocket tcp(int port, String name, Dialogue dialogue) throws IOException {
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		serve(name, () -> {
			while (true) {
				Socket s = server.accept();
				serve(name, () -> {
					try (s) {
						dialogue.serve(s.getInputStream(), s.getOutputStream());
					}
				});
			}
		});
		return server;
	}

	/** Serves the streams (e.g. both ends opened on a pty) on a daemon thread. */
	static void serve(String name, InputStream in, OutputStream out, Dialogue dialogue) {
		serve(name, () -> dialogue.serve(in, out));
	}

	private interface Work {
		void run() throws IOException;
	}

	private static void serve(String name, Work work) {
		Thread t = new Thread(() -> {
			try {
				work.run();
			} catch (IOException e) {
				// the line ended or the server was closed
			}
		}, name);
		t.setDaemon(true);
		t.start();
	}
}
