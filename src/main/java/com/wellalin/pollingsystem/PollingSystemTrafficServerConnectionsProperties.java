/*
 * Holds connection settings for a traffic server: the SSL flag, server path, port, user name and
 * password. They are set only in the constructor and read through getters.
 */
package com.wellalin.pollingsystem;

public class PollingSystemTrafficServerConnectionsProperties {

	private boolean useSSL;
	private String serverPath;
	private int port;
	private String userName;
	private String password;
	public PollingSystemTrafficServerConnectionsProperties(boolean useSSL, String serverPath, int port, String userName, String password) {
		super();
		this.useSSL = useSSL;
		this.serverPath = serverPath;
		this.port = port;
		this.userName = userName;
		this.password = password;
	}
	public boolean isUseSSL() {
		return useSSL;
	}
	public String getServerPath() {
		return serverPath;
	}
	public int getPort() {
		return port;
	}
	public String getUserName() {
		return userName;
	}
	public String getPassword() {
		return password;
	}

}
