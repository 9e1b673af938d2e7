/*
 * Helper for tests that need a polling-system home on disk. Build it on a temp folder, write the
 * configuration with config and row, then call run, dayLog or console. run calls doRun with the
 * two arguments main would get, the config path and the mode, and adds every reported error to
 * errors, which keeps growing across runs of the same instance. console drives
 * PollingSystemBaseCommander in the same process by swapping System.in and System.out, so it must
 * not run alongside other code that uses those streams.
 */
package com.wellalin.pollingsystem;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.wellalin.pollingsystem.commands.PollingSystemBaseCommander;

/**
 * A temp home of the polling system with the FILE store: config/tps.cfg, config/devices.txt, and
 * runs of TrafficLoggerPollingSystem.doRun on it, as main runs it.
 */
public class PollingHome {

	public final Path home;
	/** What doRun reported as errors, over all runs. */
	public final List<String> errors = new ArrayList<String>();

	public PollingHome(Path home) {
		this.home = home;
	}

	/** A devices.txt row; the last columns are delete (false), flatten (false) and binary (true). */
	public static String row(String device, String format, String dest, String pattern, int port, String remote, String user, String password, String action) {
		// X cells are filler; the caller sets the device (used as both station and device id),
		// format, destination, pattern, port, remote folder, user, password and action, while wait
		// is fixed at 5, tries at 1 and the IP at 127.0.0.1.
		return String.join(",", "true", "X", device, device, format, "X", dest, pattern, "X", "X", "5", "1", "127.0.0.1",
				Integer.toString(port), remote, "X", "X", "X", user, password, "X", "X", "X", "X", action, "X", "X", "false", "false", "true");
	}

	/** Writes config/tps.cfg (the FILE store, no screen output, then the extra lines) and config/devices.txt. */
	public File config(String extraConfig, String... rows) throws Exception {
		Files.createDirectories(home.resolve("config"));
		// The first two lines select the file store and turn off screen output; extraConfig is
		// appended unchanged, so it must end its own lines.
		Files.writeString(home.resolve("config/tps.cfg"), "pollingsystem.connectionstore=FILE\npollingsystem.writetoscreen=false\n" + extraConfig);
		// The reader skips the first line as a heading, so a placeholder goes there.
		Files.writeString(home.resolve("config/devices.txt"), "heading\n" + String.join("\n", rows) + "\n");
		return home.resolve("config/tps.cfg").toFile();
	}

	/** Runs the polling system on the config in the mode and returns its exit code. */
	public int run(File config, int mode) {
		return new TrafficLoggerPollingSystem().doRun(
				new TrafficLoggerPollingSystem.CommandLineOptions(new String[] {config.getPath(), Integer.toString(mode)}),
				(context, th) -> errors.add(context + ": " + th));
	}

	/** The lines of the day log written so far, without their times ("<device> <call>,<attempt>,<action>..."). */
	public List<String> dayLog() throws Exception {
		// The day log is named with eight digits and .txt; logs[0] takes the first match, so a run
		// must already have written one.
		File[] logs = home.resolve("logs").toFile().listFiles((dir, name) -> name.matches("\\d{8}\\.txt"));
		// Everything up to the first space is the time of day, which is dropped so that assertions
		// do not depend on the clock.
		return Files.readAllLines(logs[0].toPath()).stream().map(l -> l.substring(l.indexOf(' ') + 1)).collect(Collectors.toList());
	}

	/**
	 * Runs the console (mode 3) on the config with the lines as its input and returns what it printed
	 * after each prompt: [1] is the answer to the first line.
	 */
	public static String[] console(TrafficLoggerPollingSystemConfig config, String... lines) throws Exception {
		config.killSwitch = deleteOnRead -> true;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true, UTF_8);
		// The original streams are saved so the finally block can restore them even if the console
		// throws.
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		System.setOut(out);
		// All input lines are supplied at once, each ended by a newline; after the last one the
		// console reaches end of input.
		System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(UTF_8)));
		try {
			PollingSystemBaseCommander.run(config, true, out);
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
		}
		// Splitting on the prompt (tps:/, a path, $ and a space) with limit -1 keeps trailing
		// empty pieces, so piece 0 is the output before the first prompt and piece n answers line
		// n.
		return bytes.toString(UTF_8).split("tps:/\\S*\\$ ", -1);
	}
}
