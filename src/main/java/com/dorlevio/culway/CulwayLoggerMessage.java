/*
 * Encodes one command as the message type's command text, an optional payload and a carriage
 * return, and keeps the raw reply bytes that decodeMessage receives.
 */
package com.dorlevio.culway;

import com.wellalin.pollingsystem.TrafficLoggerMessage;

/*
 * For communication between a Culway logger and a polling system where the Culway outstation is file based (no protocol)
 */
public class CulwayLoggerMessage  extends TrafficLoggerMessage {
	private final String payload;
	private EnumCulwayMessageTypes cmd;
	private byte[] dataReceived;
	
	public CulwayLoggerMessage(){
		payload = null; 
	}
	
	public CulwayLoggerMessage(EnumCulwayMessageTypes cmd){
		this(cmd, null);
	}
	
	public CulwayLoggerMessage(EnumCulwayMessageTypes cmd, String payload){
		this.cmd = cmd;
		this.payload = payload;
	}

	@Override
	public byte[] toByteArray() throws Exception {
		StringBuilder command = new StringBuilder();
		command.append(cmd.getCommand());
		if (payload != null) command.append(payload);
		command.append('\r');
		// getBytes uses the platform default charset.
		return command.toString().getBytes();
	}

	@Override
	public int decodeMessage(byte[] message) throws Exception {
		// The whole reply is kept as is and reported as fully consumed.
		dataReceived = message;
		return message.length;
	}

	@Override
	public byte[] getDataReceived() {
		return dataReceived;
	}

	public EnumCulwayMessageTypes getMessageType() {
		return cmd;
	}
}
