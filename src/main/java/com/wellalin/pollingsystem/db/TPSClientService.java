/*
 * Client service record keyed by gcProjectID, holding the server URL, instance ID, region code, a
 * status value and nested alarm and EMU settings.
 */
package com.wellalin.pollingsystem.db;

import java.io.Serializable;

public class TPSClientService extends TPSDataRecord implements Serializable
{
	private static final long serialVersionUID=1L;
	@Override
	public long getPrimaryKey()
	{
		return gcProjectID;
	}

	public void setStatus(int value)
	{
		this.status=value;
	}

	public boolean isActive()
	{
		// Any positive status counts as active; the default of 1 makes a new instance active until
		// setStatus lowers it.
		return (status>0);
	}

	public int getStatus()
	{
		return (status);
	}

	public String getTSInstanceID()
	{
		// Falls back to the client ID when no instance ID is set, so toString on a service for
		// client abc with project 7 gives abc [7].
		return (tsInstanceID!=null)?(tsInstanceID):(client_id);
	}

	public String getClientID()
	{
		return client_id;
	}

	public String getTSServerURL()
	{
		return tsServerURL;
	}

	public String getTSInstanceRegionCode()
	{
		return regionCode;
	}

	public long gcProjectID;
	public String tsServerURL,tsInstanceID,regionCode;
	public final AlarmConfig alarms=new AlarmConfig();
	public final EMUConfig EMU=new EMUConfig();
	public TPSClientService(String clientID)
	{
		this.client_id=clientID;
	}

	private int status=1;

	@Override
	public String toString()
	{
		return getTSInstanceID()+" ["+gcProjectID+"]";
	}
	public static class AlarmConfig implements Serializable
	{
		private static final long serialVersionUID=1L;
		public boolean active=true;
		public String emailTo=null;
	}

	public static class EMUConfig implements Serializable
	{
		private static final long serialVersionUID=1L;
		public int rtInstationPort;
	}
}
