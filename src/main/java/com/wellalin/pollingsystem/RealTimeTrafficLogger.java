/*
 * Declares a live connection to a traffic logger that is started with a logger id, connection
 * details and a handler receiving output lines. It also reports info and activity figures.
 */
package com.wellalin.pollingsystem;

import com.wellalin.wimshot.ConnectionDetails;

public interface RealTimeTrafficLogger 
{
	TrafficLoggerInfo getInfo();
	
	void start(long loggerId, ConnectionDetails connection, RealTimeResponseHandler responseHandler) throws TrafficLoggerConnectionException;
	void stop() throws Exception;
	boolean running(boolean newState);
	
	LastActivityInfo getActivity();

	
	public interface RealTimeResponseHandler
	{
		void println(String line);	
	}
	
	public static class LastActivityInfo
	{
		public long connectedTime;
		public long lastMessageTime;
		public int totalMessages;
		public int errors;
		public long currentFileSize;
		public long lastDataLineWrittenTime;

		public long timeConnected()
		{
			return System.currentTimeMillis() - connectedTime;
		}

		public long timeSinceLastMessage()
		{
			// Returns -1 until a message time is recorded (lastMessageTime of 0 or less);
			// otherwise, the milliseconds since that message.
			return lastMessageTime > 0 ? (System.currentTimeMillis() - lastMessageTime) : -1;
		}
	}
}
