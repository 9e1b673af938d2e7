/*
 * Stand-in for the com.vaultagemedia.apputils library, which no registry serves: one command of a
 * ConsoleApplication, named and described by its ConsoleCommandInfo.
 */
package com.vaultagemedia.apputils;

public abstract class ConsoleCommand {

	/** Set by the subclass's constructor. */
	protected ConsoleCommandInfo info;

	/**
	 * Runs the command with the words that followed its name. A missing word shows up as an
	 * ArrayIndexOutOfBoundsException, and the console then prints the command's usage.
	 */
	protected abstract void doPerform(String[] params) throws Exception;

	/**
	 * The group that help lists the command under, null for none. Subclasses call it in their
	 * constructors, before info is set.
	 */
	protected String commandGroup() {
		return null;
	}

	public ConsoleCommandInfo getInfo() {
		return info;
	}

	/** What help and the usage message show for a command. */
	public static class ConsoleCommandInfo {
		final String command;
		final String description;
		final String[] examples;
		final String[] parameters;
		final String[] notes;
		String group;

		/** Any of the arrays may be null. */
		public ConsoleCommandInfo(String command, String description, String[] examples, String[] parameters, String[] notes, String group) {
			this.command = command;
			this.description = description;
			this.examples = examples;
			this.parameters = parameters;
			this.notes = notes;
			this.group = group;
		}

		/** The name typed as the first word of a line. */
		public String getCommand() {
			return command;
		}

		public void setGroup(String group) {
			this.group = group;
		}
	}
}
