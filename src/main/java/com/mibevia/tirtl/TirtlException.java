/*
 * Reports an .ERROR reply from the device, carrying its numeric id, the command line sent and the
 * command object. The no-argument form leaves id at 0 and both references null.
 */
package com.mibevia.tirtl;

public class TirtlException extends Exception {

	private static final long serialVersionUID = 1L;

	private int id;
	private TirtlCommand command;
	private String inputCommand;

	public TirtlException() {

	}

	public TirtlException(TirtlCommand command, String inputCommand, int id,
			String message) {
		super(message);
		this.command = command;
		this.inputCommand = inputCommand;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getInputCommand() {
		return inputCommand;
	}

	public TirtlCommand getTIRTLCommand() {
		return command;
	}

}
