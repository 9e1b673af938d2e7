/*
 * Stand-in for the com.vaultagemedia.apputils library, which no registry serves: a line-based
 * console that reads commands from standard input and runs the application's ConsoleCommands.
 */
package com.vaultagemedia.apputils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An application driven by typed commands. A subclass supplies its commands and its information
 * and starts a session with run.
 */
public abstract class ConsoleApplication {

	private Console console;

	protected ConsoleApplication() {
	}

	/**
	 * Runs a session of app on standard input and standard output (as they are when called):
	 * initCommands, then afterInit, then the banner if the prompt is shown. Each line then runs
	 * the command named by its first word, with the other words as parameters, until "exit" or
	 * the end of input.
	 */
	protected static void run(ConsoleApplication app, boolean showPrompt, String[] args) throws IOException {
		Console console = new Console(System.out);
		app.console = console;
		console.prompt.show = showPrompt;
		console.commands = app.initCommands(System.getProperty("user.name"), System.getProperty("os.name"));
		app.afterInit();
		if (console.prompt.show) {
			ConsoleApplicationInfo info = app.getInfo();
			console.out.println(info.Product + " " + info.Version + " build " + info.Build);
			console.out.println("Type help for the commands, exit to leave.");
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			if (console.prompt.show) {
				console.out.print(console.prompt.text());
				console.out.flush();
			}
			String line = in.readLine();
			if (line == null)
				return;
			line = line.trim();
			if (line.length() > 0 && !console.perform(line.split("\\s+")))
				return;
		}
	}

	/** Called by run after initCommands, before the first line is read. */
	protected void afterInit() {
	}

	public abstract ConsoleApplicationInfo getInfo();

	/** The commands of the session; help and exit are built in. */
	protected abstract List<ConsoleCommand> initCommands(String userName, String operatingSystem);

	/** The session's console; null before run. */
	protected Console getConsole() {
		return console;
	}

	/** Output, prompt and commands of one session. */
	public static final class Console {
		private final PrintStream out;
		private final Prompt prompt = new Prompt();
		private List<ConsoleCommand> commands;

		private Console(PrintStream out) {
			this.out = out;
		}

		public Prompt getPrompt() {
			return prompt;
		}

		/** Runs one command line; false when it was exit. */
		private boolean perform(String[] words) {
			String name = words[0];
			if (name.equals("exit"))
				return false;
			if (name.equals("help")) {
				printHelp();
				return true;
			}
			ConsoleCommand command = null;
			for (ConsoleCommand c : commands)
				if (c.getInfo().getCommand().equals(name))
					command = c;
			if (command == null) {
				out.println("Unknown command " + name + ", type help for the commands");
				return true;
			}
			try {
				command.doPerform(Arrays.copyOfRange(words, 1, words.length));
			}
			catch (ArrayIndexOutOfBoundsException e) {
				out.println("Missing argument, usage:");
				printCommand(command.getInfo());
			}
			catch (Exception e) {
				out.println(name + ": " + e);
			}
			out.flush();
			return true;
		}

		/** Lists the commands by group, those without a group first. */
		private void printHelp() {
			Map<String, List<ConsoleCommand.ConsoleCommandInfo>> groups = new LinkedHashMap<String, List<ConsoleCommand.ConsoleCommandInfo>>();
			groups.put(null, new ArrayList<ConsoleCommand.ConsoleCommandInfo>());
			groups.get(null).add(new ConsoleCommand.ConsoleCommandInfo("help", "List the commands", null, null, null, null));
			groups.get(null).add(new ConsoleCommand.ConsoleCommandInfo("exit", "Leave the console", null, null, null, null));
			for (ConsoleCommand c : commands) {
				ConsoleCommand.ConsoleCommandInfo info = c.getInfo();
				groups.computeIfAbsent(info.group, g -> new ArrayList<ConsoleCommand.ConsoleCommandInfo>()).add(info);
			}
			for (Map.Entry<String, List<ConsoleCommand.ConsoleCommandInfo>> group : groups.entrySet()) {
				out.println(group.getKey() == null ? "Commands:" : group.getKey() + ":");
				for (ConsoleCommand.ConsoleCommandInfo info : group.getValue())
					printCommand(info);
			}
			out.flush();
		}

		private void printCommand(ConsoleCommand.ConsoleCommandInfo info) {
			out.println("  " + info.command + " - " + info.description);
			printLines("Example: ", info.examples);
			printLines("Parameter: ", info.parameters);
			printLines("Note: ", info.notes);
		}

		private void printLines(String label, String[] lines) {
			if (lines != null)
				for (String line : lines)
					out.println("      " + label + line);
		}
	}

	/** The text shown before each line is read, for example "tps:/ST01$ ". */
	public static final class Prompt {
		private String application;
		private String user;
		private String branch = "/";
		private boolean show;

		private Prompt() {
		}

		/** Shows "user@application:branch$ ", without "user@" when user is null, at branch "/". */
		public void resetStyleLinux(String application, String user) {
			this.application = application;
			this.user = user;
			this.branch = "/";
		}

		public void setShow(boolean show) {
			this.show = show;
		}

		/** The place shown after the application name, for example "/ST01". */
		public void setBranch(String branch) {
			this.branch = branch;
		}

		private String text() {
			return (user != null ? user + "@" : "") + (application != null ? application + ":" : "") + branch + "$ ";
		}
	}
}
