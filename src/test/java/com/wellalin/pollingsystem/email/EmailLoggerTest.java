/*
 * Tests the email device. Before each test the three example messages are sent over SMTP to a
 * local mail server with one account. makeHome writes tps.cfg, which points to email.properties
 * describing device EMAIL1: it reads the mailbox over POP3 and answers each sender over SMTP, with
 * the passwords the test gives. poll runs doRun in mode 1 and returns the day log without times,
 * and replies gathers the answers by subject. The tests cover saving the zip, the answers, removal
 * from the mailbox, wrong POP or SMTP passwords, the client id taken from the config, and
 * EmailLogger used directly.
 */
package com.wellalin.pollingsystem.email;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystem;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfigFileReader;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemDownloadFile;
import com.wellalin.pollingsystem.db.LoggerPriorityEnum;

import standins.MailServer;

/**
 * The email device polled by the polling system on a temp home (FILE store, email entry file)
 * from the mail stand-in started here, with the three messages of examples/tps/email.
 */
@Timeout(60)
class EmailLoggerTest {

	@TempDir
	Path home;
	private MailServer mail;
	private final List<String> errors = new ArrayList<>();

	@BeforeEach
	void startMailServer() throws Exception {
		mail = MailServer.start(0, 0);
		// The account that the device logs in to over both POP3 and SMTP.
		mail.addUser("counts@localhost", "counts", "secret");
		Properties props = new Properties();
		props.put("mail.smtp.host", "127.0.0.1");
		props.put("mail.smtp.port", Integer.toString(mail.smtpPort()));
		Session session = Session.getInstance(props);
		for (String name : new String[] { "counts", "readings", "note" }) {
			// The examples are read relative to the working directory, so the tests expect to run
			// from the project root.
			try (InputStream in = Files.newInputStream(Path.of("examples/tps/email", name + ".eml"))) {
				Transport.send(new MimeMessage(session, in));
			}
		}
		// Waits up to 5000 ms until all three messages are in the mailbox.
		assertTrue(mail.waitForMessages(5000, 3));
	}

	@AfterEach
	void stopMailServer() {
		mail.stop();
	}

	private File makeHome(String popPassword) throws Exception {
		// The SMTP password defaults to the account's own, so the one-argument form changes only
		// the POP password.
		return makeHome(popPassword, "secret");
	}

	private File makeHome(String popPassword, String smtpPassword) throws Exception {
		Path config = Files.createDirectories(home.resolve("config"));
		Files.writeString(config.resolve("tps.cfg"), String.join("\n", "pollingsystem.connectionstore=FILE",
				"pollingsystem.writetoscreen=false", "pollingsystem.devices.email=email.properties",
				"pollingsystem.default.filenamepattern=S/@<counts_>N", ""));
		Files.writeString(config.resolve("email.properties"), String.join("\n", "pollingsystem.devicetype=email",
				"pollingsystem.stationid=EMAIL1", "pollingsystem.loggerid=EMAIL1", "pollingsystem.maxwait=5000",
				"pollingsystem.retries=1", "pollingsystem.pop.server=127.0.0.1:" + mail.pop3Port(),
				"pollingsystem.pop.username=counts", "pollingsystem.pop.password=" + popPassword,
				"pollingsystem.smtp.server=127.0.0.1", "pollingsystem.smtp.port=" + mail.smtpPort(),
				"pollingsystem.smtp.username=counts", "pollingsystem.smtp.password=" + smtpPassword, ""));
		return config.resolve("tps.cfg").toFile();
	}

	private List<String> poll(String popPassword) throws Exception {
		return poll(popPassword, "secret");
	}

	private List<String> poll(String popPassword, String smtpPassword) throws Exception {
		File config = makeHome(popPassword, smtpPassword);
		assertEquals(0, new TrafficLoggerPollingSystem().doRun(
				new TrafficLoggerPollingSystem.CommandLineOptions(new String[] {config.getPath(), "1"}),
				(context, th) -> errors.add(context + ": " + th)));
		// Any error reported by the run fails the test here, before the log is read.
		assertEquals(List.of(), errors);
		File[] logs = home.resolve("logs").toFile().listFiles((dir, name) -> name.matches("\\d{8}\\.txt"));
		return Files.readAllLines(logs[0].toPath()).stream().map(l -> l.substring(l.indexOf(' ') + 1)).collect(Collectors.toList());
	}

	/** The answers the sender received, by subject. */
	private TreeMap<String, String> replies() throws Exception {
		TreeMap<String, String> result = new TreeMap<>();
		for (var m : mail.messages()) {
			// Only messages whose first recipient is the examples' sender are answers from the
			// device; the three originals are left out.
			if (m.getAllRecipients()[0].toString().contains("office@localhost"))
				result.put(m.getSubject(), m.getContent().toString().replace("\r\n", "\n").trim());
		}
		return result;
	}

	/** The zip attached to examples/tps/email/counts.eml. */
	private static byte[] attachedZip() throws Exception {
		String eml = Files.readString(Path.of("examples/tps/email/counts.eml"));
		// Takes the text between the first "base64" and the closing boundary; the MIME decoder
		// ignores the line breaks inside it.
		String base64 = eml.substring(eml.indexOf("base64") + 6, eml.indexOf("--part--"));
		return Base64.getMimeDecoder().decode(base64.trim());
	}

	@Test
	void aPollSavesTheZipAnswersEachSenderAndTakesNothingTheSecondTime() throws Exception {
		List<String> log = poll("secret");

		// All three messages are counted as files waiting, though only one carries a zip.
		assertTrue(log.contains("EMAIL1 1,1,files,3"), log.toString());
		assertTrue(log.contains("EMAIL1 1,1,completed"), log.toString());
		assertArrayEquals(attachedZip(), Files.readAllBytes(home.resolve("temp/EMAIL1/counts_counts_20261214.zip")));
		// Only the zip is saved; the two messages without a zip leave no file.
		assertEquals(List.of("counts_counts_20261214.zip"), List.of(home.resolve("temp/EMAIL1").toFile().list()));
		TreeMap<String, String> expected = new TreeMap<>();
		expected.put("Re: Counts EMAIL1 2026-12-14", "Your submittal has been processed.\nTraffic Polling System");
		expected.put("Re: Readings EMAIL1 2026-12-14", "Your submittal did not contain a zip file as an attachment\nTraffic Polling System");
		expected.put("Re: Counts to follow", "Your submittal did not contain an attachment\nTraffic Polling System");
		assertEquals(expected, replies());

		// The messages were removed from the mailbox (the server now holds the three answers
		// alone): the next poll finds none and answers none.
		log = poll("secret");
		assertTrue(log.contains("EMAIL1 1,1,files,0"), log.toString());
		// Three messages remain, all of them answers.
		assertEquals(3, mail.messages().length);
	}

	@Test
	void aWrongPopPasswordFailsWithTheDriversOwnError() throws Exception {
		// A refused POP login fails the download and sends no answers, so the mailbox still holds
		// just the three originals.
		List<String> log = poll("wrong");

		assertTrue(log.contains("EMAIL1 1,1,download_failed,Failed to connect"), log.toString());
		assertEquals(3, mail.messages().length);
	}

	@Test
	void aRefusedReplyLandsNothingAndTheNextPollLandsTheZipOnce() throws Exception {
		// When the SMTP login is refused the answers fail and nothing is saved; the messages stay,
		// so the next poll saves the zip once.
		List<String> log = poll("secret", "wrong");
		assertTrue(log.contains("EMAIL1 1,1,download_failed,535 5.7.8  Authentication credentials invalid"), log.toString());
		assertEquals(0, home.resolve("temp/EMAIL1").toFile().list().length);

		log = poll("secret", "secret");
		assertTrue(log.contains("EMAIL1 1,1,completed"), log.toString());
		assertEquals(List.of("counts_counts_20261214.zip"), List.of(home.resolve("temp/EMAIL1").toFile().list()));
	}

	@Test
	void theEntryTakesTheClientOfTheConfigAsTheDevicesFileEntriesDo() throws Exception {
		File config = makeHome("secret");
		// tps.cfg ends with a newline, so the appended setting starts its own line.
		Files.writeString(config.toPath(), "pollingsystem.clientid=demo\n", StandardOpenOption.APPEND);
		// Reads the config directly, with no polling run.
		TrafficLoggerPollingEntry entry = new TrafficLoggerPollingSystemConfigFileReader()
				.read(home.toFile(), config, LoggerPriorityEnum.normal).getDeviceConfiguration().getByDeviceID("EMAIL1");
		assertEquals("demo", entry.client_id);
	}

	@Test
	void messagesLeftInTheMailboxAreTakenOnce() throws Exception {
		TrafficLoggerPollingEntry entry = new TrafficLoggerPollingSystemConfigFileReader()
				.read(home.toFile(), makeHome("secret"), LoggerPriorityEnum.normal).getDeviceConfiguration().getByDeviceID("EMAIL1");
		EmailLogger logger = new EmailLogger();
		logger.connect(entry);
		// false is passed to getDataFilesWaiting here and again after reconnecting; the first call
		// lists all three messages.
		TrafficLoggerDataFile[] files = logger.getDataFilesWaiting(false);
		assertEquals(3, files.length);
		Files.createDirectories(home.resolve("out"));
		for (TrafficLoggerDataFile f : files) {
			// Not deleted, as the console's download does by default.
			logger.retrieveData(f, TrafficLoggerPollingSystemDownloadFile.createOneWithNoTempDir(home.resolve("out").resolve(f.getName()).toFile()),
					null, false, false, null);
		}
		logger.disconnect();

		logger.connect(entry);
		// A second connection finds no messages, so each was handed out only once.
		assertEquals(0, logger.getDataFilesWaiting(false).length);
		logger.disconnect();
		// The three messages and their three answers.
		assertEquals(6, mail.messages().length);
	}
}
