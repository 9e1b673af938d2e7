/*
 * Ties a real-time traffic logger to one polling entry and a debug-print flag for a live device
 * session.
 */
package com.wellalin.pollingsystem;

public class DeviceRealtimeConnection {

	private final RealTimeTrafficLogger logger;
	private final TrafficLoggerPollingEntry entry;
	
	/**
	 * Not set by the constructor, so it stays null until a caller assigns a response handler.
	 */
	public RealTimeTrafficLogger.RealTimeResponseHandler _out;
	public final boolean printDebug;
	
	public DeviceRealtimeConnection(RealTimeTrafficLogger logger, TrafficLoggerPollingEntry entry, boolean printDebug) {
		this.logger = logger;
		this.entry = entry;
		this.printDebug = printDebug;
	}

	public TrafficLoggerPollingEntry _getEntry() {
		return entry;
	}
	public RealTimeTrafficLogger getLogger() {
		return logger;
	}
	
	public String getStationID() {
		return entry.getDeviceID();
	}
}
