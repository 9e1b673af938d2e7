/*
 * Stand-in for the com.vaultagemedia.io library, which no registry serves: the settings of an
 * HTTP proxy.
 */
package com.vaultagemedia.io;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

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

	/** Opens the address through the proxy, with Basic credentials if it has a user name; direct without a host. */
	public HttpURLConnection open(String address) throws IOException {
		URL url = new URL(address);
		if (hostName == null)
			return (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection(
				new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostName, getPort())));
		if (userName != null) {
			String user = userName + ":" + (password == null ? "" : password);
			conn.setRequestProperty("Proxy-Authorization",
					"Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		return conn;
	}
}
