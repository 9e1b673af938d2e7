package com.wellalin.pollingsystem;

import com.wellalin.pollingsystem.email.EmailConnectionDetails;

/**
 * a specific pollingEntry for a logger connected by email
 */
public class TrafficLoggerEmailPollingEntry extends TrafficLoggerPollingEntry{

	/**
	 * create a new entrry
	 */
	public TrafficLoggerEmailPollingEntry(){
		super( new EmailConnectionDetails());
	}
	
	
	/**
	 * get the connection details for the email.
	 * @return
	 */
	public EmailConnectionDetails getEmailConnectionDetails(){
		// The constructor always passes an EmailConnectionDetails to the superclass, and this cast
		// depends on that.
		return (EmailConnectionDetails)getConnectionDetails();
	}
	
	
	
}
