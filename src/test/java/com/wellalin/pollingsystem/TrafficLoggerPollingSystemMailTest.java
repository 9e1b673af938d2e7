/*
 * Runs the polling system against a local mail server, started fresh for each test, and checks the
 * mails that a run sends. makeHome writes a config and a devices file with one file-copy station
 * that can be reached and one camera on a port where nothing listens, so every run copies one file
 * and fails one device. run calls doRun and collects each reported error into errors. The
 * threshold test rewrites the config between two runs. The mutt tests send through a script
 * configured by a generated muttrc. The modem test links two ptys with socat and expects a mail
 * only while nothing answers.
 */
package com.wellalin.pollingsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.sendemail.SendEmailSendMail;

import dorrolia.WrapperFactory;
import jakarta.mail.internet.MimeMessage;
import standins.MailServer;
import standins.Modem;

/** The mails of a polling run, received by the mail host stand-in. */
@Timeout(60)
class TrafficLoggerPollingSystemMailTest {

	/**
	 * TempDir gives each test an empty home of its own, so configs, logs and remote files never
	 * carry over from one test to the next.
	 */
	@TempDir
	Path home;
	private MailServer mail;
	/**
	 * Collects each error that doRun hands to its handler as "context: throwable"; asserting that
	 * it is empty shows that the run reported nothing.
	 */
	private final List<String> errors = new ArrayList<>();

	@BeforeEach
	void startMailServer() {
		// Each test starts its own server and stops it afterwards, so the mailbox always starts
		// empty.
		mail = MailServer.start(0, 0);
	}

	@AfterEach
	void stopMailServer() {
		mail.stop();
	}

	/**
	 * Scans each PATH entry for an executable file of that name; callers pass the result to
	 * assumeTrue, so a missing tool skips the test instead of failing it.
	 */
	private static boolean onPath(String program) {
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
			if (new File(dir, program).canExecute()) return true;
		return false;
	}

	/** A home with ST1 (one file to copy) and CAM2, a camera on a port where nothing listens. */
	private File makeHome(String mailConfig) throws Exception {
		Path remote = Files.createDirectories(home.resolve("remote"));
		Files.writeString(remote.resolve("a.dat"), "data");
		// Binding port 0 lets the OS choose a free port, and the try block closes the socket
		// again, so the CAM2 URL points at a port with no listener and its connection is refused.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Files.createDirectories(home.resolve("config"));
		// mailConfig is appended last, so each test chooses the mail service, the mail config and
		// the threshold.
		Files.writeString(home.resolve("config/tps.cfg"), "pollingsystem.connectionstore=FILE\npollingsystem.writetoscreen=false\n"
				+ "pollingsystem.email.to=ops@localhost\n" + mailConfig);
		// The rows follow the 25-column layout: the ST1 row puts the remote folder in column 15,
		// and the CAM2 row puts the closed-port URL in column 13.
		Files.writeString(home.resolve("config/devices.txt"), "heading\n"
				+ "true,X,ST1,ST1,transmetricrandom,X,X,S/N,X,X,5,1,X,X," + remote + ",X,X,X,X,X,X,X,X,X,download\n"
				+ "true,X,ST2,CAM2,imgurl,X,X,S/N,X,X,5,1,http://127.0.0.1:" + closedPort + "/,X,cam.jpg,X,X,X,X,X,X,X,X,X,download\n");
		return home.resolve("config/tps.cfg").toFile();
	}

	/**
	 * The mode goes in as the second command-line argument; the value returned is doRun's exit
	 * code.
	 */
	private int run(File config, int mode) {
		return new TrafficLoggerPollingSystem().doRun(
				new TrafficLoggerPollingSystem.CommandLineOptions(new String[] {config.getPath(), Integer.toString(mode)}),
				(context, th) -> errors.add(context + ": " + th));
	}

	private static String today(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	private void assertSummaryMail(MimeMessage message) throws Exception {
		// One file downloaded, two devices polled and one refused connection are exactly what
		// makeHome's two rows produce.
		assertEquals("host " + InetAddress.getLocalHost().getHostName() + " Polling Report " + today("yyyy-MM-dd"), message.getSubject());
		assertEquals(List.of(today("yyyyMMdd") + ".txt"), MailServer.attachmentNames(message));
		assertEquals("Downloaded 1 files from 2 devices. Failed to connect to 1 devices.", MailServer.text(message).trim());
		assertEquals("ops@localhost", message.getAllRecipients()[0].toString());
	}

	@Test
	void theSummaryMailCarriesTheDayLogWhenFailuresPassTheThreshold() throws Exception {
		// One failure of two devices is 0.5: no mail at a threshold of 0.5, a mail below it.
		File config = makeHome("pollingsystem.email.service=com.wellalin.sendemail.SendEmailSMTP\n"
				+ "pollingsystem.email.config=127.0.0.1|" + mail.smtpPort() + "\npollingsystem.email.threshold=0.5\n");
		// One failure out of two devices gives 0.5, which does not pass a threshold of 0.5, so
		// this run sends nothing.
		assertEquals(0, run(config, 1));
		assertEquals(0, mail.messages().length);

		// The remote file is written again so that the second run also has one file to copy and
		// the summary counts stay the same.
		Files.writeString(home.resolve("remote/a.dat"), "data");
		// With the threshold at 0.4 the same ratio of 0.5 passes it, so the mode-0 run below must
		// mail.
		Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("threshold=0.5", "threshold=0.4"));
		assertEquals(0, run(config, 0));
		// Waits up to 10000 ms for the message instead of reading the mailbox at once.
		assertTrue(mail.waitForMessages(10000, 1));
		assertSummaryMail(mail.messages()[0]);
		assertEquals(List.of(), errors);
	}

	/** Points mutt at the stand-in and gives the mailer its script, sendmail.sh of the home. */
	private Path muttScript() throws Exception {
		// mutt reads $XDG_CONFIG_HOME/mutt/muttrc; the build gives the tests a folder of their own.
		String xdg = System.getenv("XDG_CONFIG_HOME");
		// Checking for "target" keeps the muttrc written below inside the build's folder, not in a
		// user's own config folder.
		assumeTrue(onPath("mutt") && xdg != null && xdg.contains("target"), "mutt or its test config folder is missing");
		Files.createDirectories(Path.of(xdg, "mutt"));
		// Plain SMTP to the local server, with TLS and STARTTLS off, and no copy kept of sent
		// mail.
		Files.writeString(Path.of(xdg, "mutt/muttrc"), "set smtp_url=\"smtp://127.0.0.1:" + mail.smtpPort() + "/\"\n"
				+ "set ssl_force_tls=no\nset ssl_starttls=no\nset record=\"\"\n");
		// The mailer starts chmod on its script without waiting for it: the script is made executable here first.
		assertTrue(Files.createFile(home.resolve("sendmail.sh")).toFile().setExecutable(true));
		return home.resolve("sendmail.sh");
	}

	@Test
	void theSummaryMailThroughMutt() throws Exception {
		// A threshold of 0 is passed by the one failure (ratio 0.5), so the run always mails.
		File config = makeHome("pollingsystem.email.service=com.wellalin.sendemail.SendEmailSendMail\n"
				+ "pollingsystem.email.config=" + muttScript() + "\npollingsystem.email.threshold=0\n");

		assertEquals(0, run(config, 1));
		assertTrue(mail.waitForMessages(10000, 1));
		assertSummaryMail(mail.messages()[0]);
	}

	@Test
	void muttSendsTheBccListBlindNextToAnAttachment() throws Exception {
		SendEmailSendMail mailer = new SendEmailSendMail();
		// Passes the to address, a comma-separated BCC list and the script path.
		mailer.init("ops@localhost", "lead@localhost,boss@localhost", muttScript().toString());
		// Files.writeString returns the path, so the attachment is created and passed in one step.
		mailer.sendPollingResult("report", "text", Files.writeString(home.resolve("day.txt"), "log").toFile());

		// one copy in each mailbox, each addressed to ops only
		assertTrue(mail.waitForMessages(10000, 3));
		// Three deliveries for three addresses, yet every header lists only the to address, so the
		// BCC names stay hidden.
		assertEquals(3, mail.messages().length);
		for (MimeMessage message : mail.messages())
			assertEquals("[ops@localhost]", Arrays.toString(message.getAllRecipients()));
	}

	/** Names the port to the serial library, and waits until the library finds it: a new pty may fail its first look. */
	private static void useSerialPort(Path port) throws Exception {
		// Tells the serial library which device to treat as a port; the finally block of the modem
		// test clears it.
		System.setProperty("gnu.io.rxtx.SerialPorts", port.toString());
		// Tries every 50 ms for up to 10 s and returns silently on timeout, so the run below then
		// reports the failure itself.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			try {
				if (WrapperFactory.getPortIdentifier(port.toString()) != null) return;
			} catch (Exception e) {
				// not yet
			}
		}
	}

	@Test
	void theModemTestMailsWhenTheModemDoesNotAnswer() throws Exception {
		assumeTrue(onPath("socat"), "socat is not installed: the modem test is not run");
		Path port = home.resolve("ttyModem");
		// socat joins two raw ptys linked at port and port+"b": bytes written to one come out of
		// the other.
		Process pair = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + port + "b").start();
		try {
			// socat creates the links asynchronously, so the test waits up to 10 s for both to
			// exist before using them.
			for (long end = System.currentTimeMillis() + 10000; !(Files.exists(port) && Files.exists(Path.of(port + "b"))) && System.currentTimeMillis() < end;)
				Thread.sleep(20);
			Files.createDirectories(home.resolve("config"));
			File config = home.resolve("config/tps.cfg").toFile();
			Files.writeString(config.toPath(), "pollingsystem.connectionstore=FILE\npollingsystem.writetoscreen=false\n"
					+ "pollingsystem.email.service=com.wellalin.sendemail.SendEmailSMTP\n"
					+ "pollingsystem.email.config=127.0.0.1|" + mail.smtpPort() + "\npollingsystem.email.to=ops@localhost\n"
					+ "pollingsystem.commodems.testmodem=true\npollingsystem.commodem.1.comport=" + port + "\n");

			// nothing on the other end: one mail names the modem
			useSerialPort(port);
			// errors.toString() is the assertion message, so a failure shows what the run
			// reported.
			assertEquals(0, run(config, 1), errors.toString());
			assertTrue(mail.waitForMessages(10000, 1));
			MimeMessage message = mail.messages()[0];
			assertEquals("Modem on " + port + " did not respond!", MailServer.text(message).trim());
			assertEquals(List.of(), MailServer.attachmentNames(message));

			// the stand-in modem answers ATI0: no mail
			Modem.start(new File(port + "b"), "Stand-in modem");
			// The port is looked up again before the second run.
			useSerialPort(port);
			assertEquals(0, run(config, 1), errors.toString());
			// The count is still 1, so the run with an answering modem sent no mail.
			assertEquals(1, mail.messages().length);
		} finally {
			// Clearing the property and destroying socat keep the pty out of later tests.
			System.clearProperty("gnu.io.rxtx.SerialPorts");
			pair.destroy();
		}
	}
}
