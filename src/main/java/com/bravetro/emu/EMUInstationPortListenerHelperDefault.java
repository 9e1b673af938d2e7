/*
 * A default helper that accepts every connecting unit. It gives the same external data to all of
 * them, with the group name "default", whatever the IP, Connect or Extra_Configuration.
 */
package com.bravetro.emu;

import com.bravetro.emu.msg.Connect;
import com.bravetro.emu.msg.Extra_Configuration;

public class EMUInstationPortListenerHelperDefault implements EMUInstationPortListenerHelper
{
    
    public EMUInstationPortListenerHelperDefault()
    {
    }
    
	/**
	 * used the clients poperty not in the connect message but here for convenience.
	 */
    @Override
    public EMUInstationExternalData getExternalData( String ipAddress, Connect connect, Extra_Configuration extra_Configuration) 
    {
        EMUInstationExternalData result = new EMUInstationExternalData();
        result.groupName = "default";	// owner
        return result;
    }

    @Override
    public boolean connectionMade(String ipAddress, Connect connect, Extra_Configuration extra_Configuration)
    {
    	// Returning true means the port listener never refuses a unit.
    	return true;
    }

}
