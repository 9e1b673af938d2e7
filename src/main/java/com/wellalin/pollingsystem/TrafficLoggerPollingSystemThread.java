/*
 * Base class for the polling threads. It holds the device connection, the callback and the call
 * ID, names the thread after the entry, and records the creation time, so duration() gives the
 * milliseconds since construction rather than since start().
 */
package com.wellalin.pollingsystem;

public abstract class TrafficLoggerPollingSystemThread extends Thread {
	protected final DeviceInteractiveConnection connection;
	protected final TrafficLoggerPollingSystem.TrafficLoggerPollingSystemCallBack callback;
	private final long created;
	private final int callID;
	
	protected TrafficLoggerPollingSystemThread(DeviceInteractiveConnection conn, TrafficLoggerPollingSystem.TrafficLoggerPollingSystemCallBack callback, int callID) {
		// Needs a non-null connection that has an entry.
		super.setName(conn.getEntry().toString());
		this.connection = conn;
		this.callback = callback;
		this.callID = callID;
		this.created = System.currentTimeMillis();
	}
	
	public final TrafficLoggerPollingEntry getEntry()  {
		return connection.getEntry();
	}
	
	public final int getCallID() {
		return callID;
	}
	
	public final long duration() {
		return (System.currentTimeMillis() - created);
	}
}
