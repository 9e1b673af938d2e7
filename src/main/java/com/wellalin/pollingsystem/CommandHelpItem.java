package com.wellalin.pollingsystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for Interactive session to describe Help
 * i.e. which commands that are available
 */
public class CommandHelpItem {
	public final String command;
	public final String summary;
	public final List<CommandHelpItemParam> params = new ArrayList<CommandHelpItemParam>();
	
	/**
	 * Construct an item
	 * @param command - i.e. "sys dir"
	 * @param summary - i.e. " lists files of current directory"
	 */
	public CommandHelpItem(String command, String summary) {
		this.command = command;
		this.summary = summary;
	}
	/**
	 * @deprecated
	 */
	@Deprecated
	public CommandHelpItem(String details) {
		// Puts the text in summary with an empty command, so toString starts with ": ".
		this("", details);
	}
	/**
	 * Returns the new parameter so the caller can keep a handle to it.
	 */
	public CommandHelpItemParam addParam(String name, String meaning) {
		CommandHelpItemParam param = new CommandHelpItemParam();
		param.name = name;
		param.meaning = meaning;
		params.add( param );
		return param;
	}
	public String toString() {
		StringBuilder result = new StringBuilder();
		// A null command is left out; a null summary prints as "null". Example: "sys dir", "lists
		// files", params a and b give "sys dir: lists files [ a b ]".
		if (command != null) result.append(command).append(": ");
		result.append(summary);
		if (params.size() > 0) {
			result.append(" [");
			for (CommandHelpItemParam param : params) {
				result.append(' ');
				result.append(param.name);
			}
			result.append(" ]");
		}
		return result.toString();
	}
	public class CommandHelpItemParam {
		public  String name;
		public  String meaning;
	}
}
