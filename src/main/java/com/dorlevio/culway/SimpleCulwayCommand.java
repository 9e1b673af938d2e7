/*
 * Defines a text command: its name, wait limit, reply check, parsing, and whether a reply arrived.
 */
package com.dorlevio.culway;

public interface SimpleCulwayCommand{

	public long getMaxWaitTime();
	
	public String getCommand();
	
	public boolean isValidReponse(String value);
	
	public void parse(String data) throws Exception;
	
	public boolean responseReturned();
	
}
