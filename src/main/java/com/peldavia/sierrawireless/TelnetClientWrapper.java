/*
 * Declares the telnet operations behind which SierraWirelessModem.reset loads an implementation by
 * class name; all durations are in milliseconds.
 */
package com.peldavia.sierrawireless;

import java.io.InputStream;
import java.io.OutputStream;

public interface TelnetClientWrapper
{
	void setDefaultTimeout(int valueMSecs);
	void connect(String address,int port) throws Exception;
	InputStream getInputStream();
	OutputStream getOutputStream() throws Exception;
	void disconnect() throws Exception;
	boolean isConnected();	
	boolean sendAYT(long valueMSecs) throws Exception;
	void setKeepAlive(boolean value) throws Exception;
	public void setSoTimeout(int valueMSecs) throws Exception;
}
