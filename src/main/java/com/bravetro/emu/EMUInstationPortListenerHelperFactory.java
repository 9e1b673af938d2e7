package com.bravetro.emu;

/**
 * init runs once with the configuration; createHelper then gives each incoming request its own
 * helper.
 */
public interface EMUInstationPortListenerHelperFactory
{
    /**
     * This gets called as soon as the class with debug logging, and external data (if needed) is initialized.
     * @param options
     * @throws Exception
     */
	public abstract void init( EMUInstationConfig options) throws Exception;
	
    /**
     * This will get called every time an incomming request is received
     * 
     * @param ipAddress
     * @return
     * @throws Exception
     */
	public abstract EMUInstationPortListenerHelper createHelper( String ipAddress) throws Exception;	

}
