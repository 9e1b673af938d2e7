package com.wellalin.pollingsystem.commands;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfig;

/** The interactive console (run mode 3) reading a script of lines from standard input. */
class PollingSystemBaseCommanderTest {

	private final InputStream stdin = System.in;
	private final PrintStream stdout = System.out;

	@AfterEach
	void restoreStandardStreams() {
		System.setIn(stdin);
		System.setOut(stdout);
	}

	/** Runs a human-readable session on the lines, with no devices, and returns all it printed. */
	private String session(Path home, String... lines) throws Exception {
		TrafficLoggerPollingSystemConfig config = new TrafficLoggerPollingSystemConfig();
		config.defaultUserName = "admin";
		config.logFolder = home.toFile();
		// The real-time watchdog ends after its first cycle.
		config.REALTIME_MAIN_THREAD_CYCLE_LENGTH = 1;
		config.killSwitch = deleteOnRead -> true;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true, UTF_8);
		System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(UTF_8)));
		System.setOut(out);
		PollingSystemBaseCommander.run(config, true, out);
		return bytes.toString(UTF_8);
	}

	@Test
	void linesRunTheirCommandsWithParametersAndHelpListsThem(@TempDir Path home) throws Exception {
		String out = session(home, "cd nosuch", "cd", "help", "exit");

		assertTrue(out.contains("tps:/$ "), out);
		// The command ran with its parameter.
		assertTrue(out.contains("Entry not registered: nosuch"), out);
		// Without its argument the command's usage is printed, before help's listing begins.
		String beforeHelp = out.substring(0, out.indexOf("Commands:"));
		assertTrue(beforeHelp.contains("Missing argument"), out);
		assertTrue(beforeHelp.contains("Example: cd 123456"), out);

		String help = out.substring(out.indexOf("Commands:"));
		assertTrue(help.contains("exit - Leave the console"), help);
		assertTrue(help.contains("ls - "), help);
		assertTrue(help.contains("stationcommands:"), help);
		assertTrue(help.indexOf("download - Download all available files from the current device") > help.indexOf("stationcommands:"), help);
		assertTrue(help.contains("Example: download true"), help);
		assertTrue(help.contains("Note: The default value for delete is false"), help);
	}

	@Test
	void theSessionEndsAtExitOrAtTheEndOfInput(@TempDir Path home) throws Exception {
		assertFalse(session(home, "exit", "cd afterexit").contains("afterexit"));

		String out = session(home, "cd last");
		assertTrue(out.contains("Entry not registered: last"), out);
	}
}
