/*
 * Stand-in for a Hayes modem on a serial port, as the polling system's modem test (COMModemTest)
 * probes it: to "ATI0" it answers with its identification and "OK". The serial line is one end of
 * a socat pty pair; the polling system opens the other end:
 *   socat pty,raw,echo=0,link=/tmp/ttyI12a pty,raw,echo=0,link=/tmp/ttyI12b &
 *   java -cp ... standins.Modem /tmp/ttyI12b [identification]
 * It prints each command it answers and runs until killed. In tests: Modem.start(file, id) answers on
 * a daemon thread until the pty closes.
 */
package standins;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Modem {

    /** Answers on the given pty end on a daemon thread. */
    public static Thread start(final File line, final String identification) {
        Thread thread = new Thread(() -> {
            try {
                serve(line, identification);
            } catch (IOException e) {
                // the pty pair has gone
            }
        }, "modem " + line);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Reads commands from the line; "ATI0" (the polling system sends it without CR) is answered. */
    public static void serve(File line, String identification) throws IOException {
        try (InputStream in = new FileInputStream(line); OutputStream out = new FileOutputStream(line)) {
            StringBuilder command = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                if (c == '\r' || c == '\n') {
                    command.setLength(0);
                    continue;
                }
                command.append((char) c);
                // This answers as soon as "ATI0" ends the buffered characters, without waiting for
                // CR, and any other command gets no reply. A Hayes modem runs a command line only
                // at CR, echoes it by default, and answers other commands with OK or ERROR.
                if (command.toString().toUpperCase().endsWith("ATI0")) {
                    System.out.println("modem: ATI0");
                    out.write(("\r\n" + identification + "\r\n\r\nOK\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    command.setLength(0);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        serve(new File(args[0]), args.length > 1 ? args[1] : "Stand-in modem 9600");
    }
}
