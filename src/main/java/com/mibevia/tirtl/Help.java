/*
 * Fetches device help text: a null command sends "help" for all commands, otherwise "help
 * <command>" is sent; perform returns every help line.
 */
package com.mibevia.tirtl;

public class Help extends TirtlCommand {

	@Override
	public String getName() {
		return "Gets help on one or all commands";
	}

	public String[] getHelp(String command) throws Exception {
		String[] result = null;
		if (command==null) {
			result = super.doPerform("help");
		} else {
			result = super.doPerform("help " + command);
		}
		return result;
	}

	@Override
	public Object perform() throws Exception {
		return getHelp(null);
	}
}
