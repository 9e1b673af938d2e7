package com.wellalin.pollingsystem.commands;

import bias.security.User;

/**
 * Both methods return normally, so permission checks in doPerform always pass.
 */
public class TPSSecurityManager {	
	// no checks are enforced: every connection and command is permitted
	public void checkConnect(User user, String device) throws SecurityException {
	}
	
	public void checkPermission(User user, String stationId, String commandId) throws SecurityException  {
	}
}
