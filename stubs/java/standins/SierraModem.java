/*
 * Stand-in for a Sierra Wireless cellular modem's Telnet console, as the TPS modem reset
 * (com.peldavia.sierrawireless.SierraWirelessModem, polling action reset_modem) reaches it. With a
 * user name it greets like an LS300/Raven ("\r\nlogin: ", then "Password: "), without one like the
 * other models ("\nPassword: "). A right login is answered "OK", a wrong one "Login incorrect"
 * (LS300/Raven) or "Invalid" and the line is closed. After the login each line is a command: ATZ
 * (reset) is recorded and answered "OK", and the modem closes the line to restart; any other
 * command is answered "ERROR".
 *
 * Start: standins.SierraModem <port> <password> [user]
 *   (127.0.0.1, port 0 picks a free one; tests call SierraModem.start(0, password, user), read
 *   received() and close server.) It prints "modem: login <user> ok|refused" and "modem: ATZ, resetting".
 */
package standins;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * serve runs one line's dialogue: the login, then commands until ATZ, a refused login or the end
 * of input. Only ATZ, matched in any case, is added to the synchronized received list, which
 * received copies. Every other command, a bare AT included, gets ERROR. readLine skips empty
 * lines, so a CR LF pair ends a line only once.
 */
public class SierraModem {
	public final ServerSocket server;
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private SierraModem(int port, String password, String user) throws IOException {
		server = DeviceLine.tcp(port, "sierra modem", (in, out) -> serve(password, user, in, out));
	}

	/** Serves the console on 127.0.0.1:port (0 for a free port); user null for a model without a login prompt. */
	public static SierraModem start(int port, String password, String user) throws IOException {
		return new SierraModem(port, password, user);
	}

	/** What the modem was sent after a good login, e.g. "ATZ", in order. */
	public List<String> received() {
		return new ArrayList<String>(received);
	}

	private void serve(String password, String user, InputStream in, OutputStream out) throws IOException {
		boolean ls300 = user != null;
		String login = null;
		if (ls300) {
			write(out, "\r\nlogin: ");
			login = readLine(in);
		}
		else
			write(out, "\nPassword: ");
		if (ls300)
			write(out, "Password: ");
		String given = readLine(in);
		boolean ok = given != null && given.equals(password) && (!ls300 || user.equals(login));
		System.out.println("modem: login " + (ls300 ? login : "") + (ok ? " ok" : " refused"));
		if (!ok) {
			write(out, ls300 ? "Login incorrect\r\n" : "Invalid\r\n");
			return;
		}
		write(out, "OK\r\n");
		for (String command; (command = readLine(in)) != null;) {
			if (command.equalsIgnoreCase("ATZ")) {
				received.add(command);
				System.out.println("modem: ATZ, resetting");
				write(out, "OK\r\n");
				return;
			}
			write(out, "ERROR\r\n");
		}
	}

	/** The next non-empty line, ended by CR or LF; null at the end. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int b; (b = in.read()) >= 0;) {
			if (b == '\r' || b == '\n') {
				if (line.length() > 0)
					return line.toString();
				continue;
			}
			line.append((char) b);
		}
		return line.length() > 0 ? line.toString() : null;
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: standins.SierraModem <port> <password> [user]");
			System.exit(1);
		}
		SierraModem modem = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : null);
		System.out.println("sierra modem on 127.0.0.1:" + modem.server.getLocalPort());
		Thread.currentThread().join();
	}
}
