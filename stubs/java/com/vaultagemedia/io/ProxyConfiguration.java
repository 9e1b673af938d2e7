/*
 * Stand-in for the com.vaultagemedia.io library, which no registry serves: the settings of an
 * HTTP proxy.
 */
package com.vaultagemedia.io;

/**
 * An HTTP proxy. A null hostName means no proxy: requests go direct.
 */
public class ProxyConfiguration {

	public String hostName;
	public int port;
	/** Sent as Basic proxy credentials when not null. */
	public String userName;
	public String password;

	public int getPort() {
		return port;
	}

	/** Takes every setting of the other configuration. */
	public void copyFrom(ProxyConfiguration other) {
		hostName = other.hostName;
		port = other.port;
		userName = other.userName;
		password = other.password;
	}
}
