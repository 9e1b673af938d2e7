/*
 * Holds one interactive session with a polled device: its polling entry, its traffic logger and
 * the users taking part, starting with the user given at construction.
 */
package com.wellalin.pollingsystem;

import bias.security.User;
import bias.security.UserList;

public class DeviceInteractiveConnection {
	private UserList users = new UserList();

	private TrafficLoggerPollingEntry entry;
	private TrafficLogger logger;
	
	public DeviceInteractiveConnection(TrafficLogger logger, TrafficLoggerPollingEntry entry, User initialUser) {
		this.entry = entry;
		this.logger = logger;
		users.add( initialUser );
	}

	public final TrafficLoggerPollingEntry getEntry() {
		return entry;
	}
	
	/**
	 * The logger's default filename convention, or the entry's
	 * filename convention if the logger has none.
	 * */
	public PollingFilenameConvention getFilenameConvention() {
		PollingFilenameConvention pfc = logger.getDefaultNamingConvention();
		// Both sources may be null, so callers can receive null.
		if (pfc==null) pfc=getEntry().getFilenameConvention();
		return pfc; 
	}
	public TrafficLogger getLogger() {
		return logger;
	}

	public UserList getUsers() {
		return users;
	}
	
	public String toString() {
		// Prints the entry's client_id, not the users.
		return entry.client_id;
	}
}
