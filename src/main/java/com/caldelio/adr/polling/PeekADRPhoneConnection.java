/*
 * Serial link to the logger using 8 data bits, one stop bit and no parity at the requested baud
 * rate, with replies framed by PeekADRMessageEndCondition.
 */
package com.caldelio.adr.polling;

import com.wellalin.pollingsystem.MessageEndList;
import com.wellalin.pollingsystem.TrafficLoggerCOMConnection;
import com.wellalin.pollingsystem.TrafficLoggerMessage;

import dorrolia.SerialPortWrapper;

public class PeekADRPhoneConnection extends TrafficLoggerCOMConnection{
	private int password;
	public PeekADRPhoneConnection(int password){
		this.password=password;
	}
	protected void setDataStopParityBitSettings(int baudRate, SerialPortWrapper serialPort)
	throws Exception{
		serialPort.setBits_8_1_NONE(baudRate);
	}
	public TrafficLoggerMessage createResponse(){
		// The reply holder has no type or payload, so it serves only for decodeMessage and
		// getDataReceived.
		return new PeekADRMessage(null,null,password) ;
	}
	protected void addEndConditions(MessageEndList result){
		result.addCondition(new PeekADRMessageEndCondition());
	}
}
