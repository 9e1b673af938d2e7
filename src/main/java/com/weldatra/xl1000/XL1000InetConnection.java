/*
 * Connection that XL1000Logger creates and connects. It extends the FTP polling connection and
 * overrides how responses are created and how messages are sent.
 */
package com.weldatra.xl1000;

import com.wellalin.ftp.polling.TrafficLoggerFTPConnection;
import com.wellalin.pollingsystem.TrafficLoggerMessage;

public class XL1000InetConnection extends TrafficLoggerFTPConnection
{

	public XL1000InetConnection() {
		
	}
	
	@Override
	public TrafficLoggerMessage createResponse() {
		return null;
	}

	@Override
	public TrafficLoggerMessage sendMessage( TrafficLoggerMessage message, long timeOut ) throws Exception {
		return null;
	}

	
	
}
