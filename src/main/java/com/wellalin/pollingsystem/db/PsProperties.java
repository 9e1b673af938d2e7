/*
 * Declares property storage: reading the database version, setting or removing one client
 * property, and loading all properties into a SystemPropertiesConfig.
 */
package com.wellalin.pollingsystem.db;

import com.wellalin.pollingsystem.SystemPropertiesConfig;

public interface PsProperties
{
	static final String RT_GROUP="realtimegoup";
	public int getDBVersion() throws Exception;
	public void removeProp(String clientID,String name) throws Exception;
	public void updateProp(String clientID,String name,String value) throws Exception;
	public void getAllProps(SystemPropertiesConfig propSource) throws Exception;
}
