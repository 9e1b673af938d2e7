/*
 * Runs the cron runner against a temp home whose one FILE device, ST1, copies a.dat from a local
 * folder. makeHome writes tps.cfg, a one-line device list and the runner's properties. It turns
 * quick polls off, sets a 61-minute repoll interval and a 1-minute threshold, so that only the
 * autopoll hour can select a mode in mode 0. The mode checks read the runner's private START_TIME
 * and call its private getRunMode through reflection. The expected modes are therefore worked out
 * from the same clock the runner uses, not from the current time.
 */
package com.wellalin.pollingsystem.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.TrafficLoggerPollingSystem.PollingSystemRunMode;

import standins.MailServer;

/** The runner as cron starts it: mode 0 runs the polling system in the mode of the hour, mode 1 checks the day log. */
@Timeout(60)
class TrafficLoggerPollingSystemRunnerTest {

	@TempDir
	Path home;

	/** The runner's start time, which every mode check compares against. */
	private static GregorianCalendar startTime() throws Exception {
		// The field is read as a static long in milliseconds, so getLong fails if its type ever
		// changes.
		Field field = TrafficLoggerPollingSystemRunner.class.getDeclaredField("START_TIME");
		field.setAccessible(true);
		GregorianCalendar start = new GregorianCalendar();
		start.setTimeInMillis(field.getLong(null));
		return start;
	}

	/** A FILE home with ST1 and one file to copy; the runner's properties beside its config. */
	private String makeHome(String tpsConfig, int autoPollHour, String runnerConfig) throws Exception {
		Files.createDirectories(home.resolve("config"));
		Path remote = Files.createDirectories(home.resolve("remote"));
		Files.writeString(remote.resolve("a.dat"), "data");
		Files.writeString(home.resolve("config/tps.cfg"), "pollingsystem.connectionstore=FILE\npollingsystem.writetoscreen=false\n" + tpsConfig);
		// The list's first line is a heading. The absolute path of the remote folder sits in one
		// column of ST1's line; it is where a.dat is copied from.
		Files.writeString(home.resolve("config/devices.txt"), "heading\n"
				+ "true,X,ST1,ST1,transmetricrandom,X,X,S/N,X,X,5,1,X,X," + remote + ",X,X,X,X,X,X,X,X,X,download\n");
		Files.writeString(home.resolve("config/runner.properties"), "pollingsystem.runner.tpsconfigfile=" + home.resolve("config/tps.cfg") + "\n"
				+ "pollingsystem.runner.autopollhour=" + autoPollHour + "\npollingsystem.runner.quickpollintervalminutes=0\n"
				+ "pollingsystem.runner.repollcheckintervalminutes=61\npollingsystem.runner.thresholdminutes=1\n" + runnerConfig);
		return home.resolve("config/runner.properties").toString();
	}

	@Test
	void modeZeroPollsAndReportsInTheAutoPollHour() throws Exception {
		// Setting the autopoll hour to the runner's start hour makes mode 0 poll and report.
		String runnerConfig = makeHome("", startTime().get(Calendar.HOUR_OF_DAY), "");

		TrafficLoggerPollingSystemRunner.main(new String[] {runnerConfig, "0"});

		assertEquals("data", Files.readString(home.resolve("temp/ST1/a.dat")));
		assertTrue(Files.exists(home.resolve("reports/index.html")));
	}

	@Test
	void verifyMailsWhenTodaysDayLogIsMissing() throws Exception {
		MailServer mail = MailServer.start(0, 0);
		try {
			// The email config is host|port with no login, and the autopoll hour 0 plays no part
			// in mode 1.
			String runnerConfig = makeHome("pollingsystem.email.service=com.wellalin.sendemail.SendEmailSMTP\n"
					+ "pollingsystem.email.config=127.0.0.1|" + mail.smtpPort() + "\n", 0,
					"pollingsystem.runner.verifyfail.to=ops@localhost\npollingsystem.runner.verifyfail.bcc=lead@localhost\n"
					+ "pollingsystem.runner.verifyfail.subject=TPS did not poll\npollingsystem.runner.verifyfail.message=No day log\n");

			TrafficLoggerPollingSystemRunner.main(new String[] {runnerConfig, "1"});
			// one copy in each mailbox: to and bcc
			assertEquals(2, mail.messages().length);
			assertEquals("TPS did not poll", mail.messages()[0].getSubject());
			assertEquals("No day log", MailServer.text(mail.messages()[0]).trim());
			assertEquals(1, mail.greenMail().findReceivedMessages(user -> user.getEmail().equals("lead@localhost"), message -> true).count());

			// A day log named with today's date, even an empty one, satisfies the check, so the
			// count stays at 2.
			Files.writeString(home.resolve("logs/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt"), "");
			TrafficLoggerPollingSystemRunner.main(new String[] {runnerConfig, "1"});
			assertEquals(2, mail.messages().length);
		} finally {
			mail.stop();
		}
	}

	/**
	 * Sets the four timing fields directly. When getRunMode throws, the cause's message is
	 * returned in place of a mode name, so tests can assert on it.
	 */
	private static String runMode(int autoPollHour, int quickPollInterval, int repollInterval, int threshold) throws Exception {
		TrafficLoggerPollingSystemRunnerConfig config = new TrafficLoggerPollingSystemRunnerConfig();
		config.autoPollHour = autoPollHour;
		config.quickPollIntervalMinutes = quickPollInterval;
		config.repollCheckIntervalMinutes = repollInterval;
		config.thresholdMinutes = threshold;
		Method getRunMode = TrafficLoggerPollingSystemRunner.class.getDeclaredMethod("getRunMode", TrafficLoggerPollingSystemRunnerConfig.class);
		getRunMode.setAccessible(true);
		try {
			return ((PollingSystemRunMode) getRunMode.invoke(new TrafficLoggerPollingSystemRunner(), config)).name();
		} catch (InvocationTargetException e) {
			return e.getCause().getMessage();
		}
	}

	@Test
	void theClockPicksTheModeWithinTheThreshold() throws Exception {
		GregorianCalendar start = startTime();
		int hour = start.get(Calendar.HOUR_OF_DAY), minute = start.get(Calendar.MINUTE);
		// farHour lies 12 hours away, so the autopoll hour falls outside every threshold used
		// below. For example, a start hour of 9 gives 21.
		int farHour = (hour + 12) % 24, nextHour = hour + 1;

		// An interval of 60 has the one multiple 0: the start is `minute` minutes from it.
		assertEquals("quickpoll_mode", runMode(farHour, 60, 60, minute + 1));
		// With a start at minute 7, a threshold of 8 matches but a threshold of 7 does not: the
		// distance must be strictly below the threshold.
		assertEquals("Unknown polling mode", runMode(farHour, 60, 60, minute));
		// With quick polls off, the repoll interval's multiple 0 selects instant_mode at the same
		// distance.
		assertEquals("instant_mode", runMode(farHour, 0, 60, minute + 1));
		// Only the hour of the start is replaced: the next hour is 60 minutes away; 61 never matches.
		assertEquals("poll_and_report", runMode(nextHour, 0, 61, 61));
		assertEquals("Unknown polling mode", runMode(nextHour, 0, 61, 60));
		// Replacing the start's own hour leaves the start itself, a distance of 0, which is below
		// a threshold of 1.
		assertEquals("poll_and_report", runMode(hour, 0, 61, 1));
	}
}
