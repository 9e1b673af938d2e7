/*
 * Declares an email sender with two init overloads, taking an SMTP server and a password with or
 * without a username, and methods that mail a polling result file or a text message to an address.
 */
package com.wellalin.pollingsystem;

import java.io.File;

public interface TrafficLoggerPollingSystemEmailer {
	public void init(String smtpServer, String password) throws Exception;
	public void init(String smtpServer, String username, String password) throws Exception;
	public void sendPollingResult(String emailAddress, File f) throws Exception;
	public void sendPollingMessage(String emailAddress, String msg) throws Exception;
}
