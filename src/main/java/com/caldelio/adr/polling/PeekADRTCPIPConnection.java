/*
 * Network counterpart of the serial connection, with the same reply holder and end condition;
 * every send goes through the base class's sendMessageWaitForTimeout2.
 */
package com.caldelio.adr.polling;

import com.wellalin.pollingsystem.MessageEndList;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.pollingsystem.TrafficLoggerTCPIPConnection;

public class PeekADRTCPIPConnection extends TrafficLoggerTCPIPConnection{
	private int password;
	public PeekADRTCPIPConnection(int password){
		this.password = password;
	}
	public TrafficLoggerMessage sendMessage(TrafficLoggerMessage message,long timeOut) throws Exception{
		return sendMessageWaitForTimeout2(message,timeOut);
	}

	public TrafficLoggerMessage createResponse(){
		// This typeless message is used only to receive; decodeMessage rejects a reply whose
		// checksum fails.
		return new PeekADRMessage(null,null,password) ;
	}
	protected void addEndConditions(MessageEndList result){
		result.addCondition(new PeekADRMessageEndCondition());
	}
}
