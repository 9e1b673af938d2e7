/*
 * Base for device commands over one line-based text connection. init binds the writer and reader,
 * and doPerform sends a command line and collects reply lines up to a terminator; subclasses turn
 * those lines into results.
 */
package com.mibevia.tirtl;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.ArrayList;

public abstract class TirtlCommand {

	protected PrintWriter pw;
	protected BufferedReader br;
	private String[] params;

	public void init(PrintWriter pw, BufferedReader br) {
		this.pw = pw;
		this.br = br;
	}

	public void setParams(String[] args) {
		params = args;
	}

	public String getParam(int index) {
		return params[index];
	}

	public abstract String getName();

	public abstract Object perform() throws Exception;

	protected String[] doPerform(String commandLine) throws Exception {
		pw.println(commandLine);
		pw.flush();

		ArrayList<String> returnData = new ArrayList<String>();

		String nextLine = null;
		// Each line is checked for .ERROR before it is stored, so an error reply throws instead of
		// returning; a null line means the stream ended.
		do {
			nextLine = br.readLine();
			assertOk(commandLine, nextLine);
			
			// trim the first 4 characters // '.OK '
			if (nextLine!=null && nextLine.length()>4) { 
			    // The terminating line is kept too when it carries data, so ".OK 7" yields "7".
			    returnData.add(nextLine.substring(4));
			}
		} while (!endOfCommand(nextLine));

		String[] result = new String[returnData.size()];
		for (int i = 0; i < returnData.size(); i++) {
			result[i] = returnData.get(i);
		}

		return result;
	}

	private void assertOk(String inputLine, String outputLine)
			throws TirtlException {
		if (outputLine == null) {
			return;
		}
		if (outputLine.startsWith(".ERROR")) {
			// Skips the seven characters of ".ERROR ", so ".ERROR 12 bad command" gives id 12 and
			// message "bad command".
			outputLine = outputLine.substring(7);
			int pos = outputLine.indexOf(' ');

			int errId = Integer.parseInt(outputLine.substring(0, pos));
			String message = outputLine.substring(pos + 1);
			TirtlException ex = new TirtlException(this, inputLine, errId,
					message);
			throw ex;
		}
	}

	private boolean endOfCommand(String line) {
		if (line == null)
			return true;
		return (line.startsWith(".OK") || line.startsWith(".ERROR"));
	}
}
