package com.wellalin.pollingsystem;

/**
 * killSwitch interface such that other processes can
 * "kill" running systems that may need to terminate
 * running loops etc.
 */
public interface KillSwitch {
	    /**
	     * @param deleteOnRead if true, then delete the resource(token) in found
	     * @return true if resource(token) found
	     */
	    public boolean killSwitchExists(boolean deleteOnRead);
}
