/*
 * Implements TelnetClientWrapper by passing every call straight to one Apache Commons Net
 * TelnetClient created with the wrapper. Each wrapper therefore holds one session and adds no
 * buffering, retries or state of its own.
 */
package com.peldavia.sierrawireless;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.telnet.TelnetClient;

public class TelnetClientWrapperImpl implements TelnetClientWrapper
{
	final TelnetClient telnet = new TelnetClient();
	
	/**
	 * SierraWirelessModem.reset creates this class reflectively, which requires this public
	 * no-argument constructor.
	 */
	public TelnetClientWrapperImpl()
	{
		// Default
	}
	@Override
	public void setDefaultTimeout(int valueMSecs)
	{
		telnet.setDefaultTimeout(valueMSecs);		
	}

	@Override
	public void connect(String address,int port) throws Exception
	{
		telnet.connect(address, port);
	}

	@Override
	public InputStream getInputStream()
	{
		return telnet.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws Exception
	{
		return telnet.getOutputStream();
	}

	@Override
	public void disconnect() throws Exception
	{
		telnet.disconnect();		
	}

	@Override
	public boolean isConnected()
	{
		return telnet.isConnected();
	}


	@Override
	public boolean sendAYT(long valueMSecs) throws Exception
	{
		return telnet.sendAYT(valueMSecs);
	}


	@Override
	public void setKeepAlive(boolean value) throws Exception
	{
		telnet.setKeepAlive(value);		
	}

	@Override
	public void setSoTimeout(int valueMSecs) throws Exception
	{
		telnet.setSoTimeout(valueMSecs);
	}
	
}
