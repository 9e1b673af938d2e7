/*
 * Stand-in for a Trafficorder roadside unit on TCP, as the `trafficorder` driver
 * (gov.obdeza.traffic.trafficorder.polling.TrafficorderLogger) reaches it: the driver connects and
 * disconnects and sends no message, so the unit only takes connections. Were a message sent, the
 * driver would read the reply up to an EOT byte (0x04); the unit has nothing to answer, so any
 * bytes it receives are only printed in hex.
 *
 * Start: standins.TrafficorderDevice <port>
 *   (127.0.0.1, port 0 picks a free one; tests call TrafficorderDevice.start(0, out) and close the
 *   returned socket.) It prints "trafficorder: connected", "trafficorder: received <hex>" and
 *   "trafficorder: closed" (to out in tests).
 */
package standins;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.HexFormat;

public class TrafficorderDevice {

	/** Takes connections on 127.0.0.1:port (0 for a free port) until the socket is closed, printing them to out. */
	public static ServerSocket start(int port, PrintStream out) throws IOException {
		return DeviceLine.tcp(port, "trafficorder", (in, reply) -> {
			out.println("trafficorder: connected");
			try {
				byte[] buf = new byte[1024];
				for (int n; (n = in.read(buf)) > 0;)
					out.println("trafficorder: received " + HexFormat.of().formatHex(buf, 0, n));
			}
			finally {
				out.println("trafficorder: closed");
			}
		});
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: standins.TrafficorderDevice <port>");
			System.exit(1);
		}
		ServerSocket server = start(Integer.parseInt(args[0]), System.out);
		System.out.println("Trafficorder unit on 127.0.0.1:" + server.getLocalPort());
		Thread.currentThread().join();
	}
}
