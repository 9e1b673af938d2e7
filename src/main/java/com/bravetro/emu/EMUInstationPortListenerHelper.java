package com.bravetro.emu;

import com.bravetro.emu.msg.Connect;
import com.bravetro.emu.msg.Extra_Configuration;

/**
 * Per-connection hooks: supply the data needed for GEOCOUNTS conversion, and can refuse a
 * connection by returning false.
 */
public interface EMUInstationPortListenerHelper
{
	/**
	 * This method will get the vital information to turn EMU data into GEOCOUNTS format (from the Connect object)
	 * 
	 * @param ipAddress
	 * @param connect
	 * @param extra_Configuration 
	 * @return
	 */
    public abstract EMUInstationExternalData getExternalData( String ipAddress, Connect connect, Extra_Configuration extra_Configuration);
    
    /**
     * Will allow you to save any data needed, and return false if you don't want this connection to start
     * 
     * @param ipAddress
     * @param connect
     * @param extra_Configuration 
     */
    public abstract boolean connectionMade( String ipAddress, Connect connect, Extra_Configuration extra_Configuration);
}
