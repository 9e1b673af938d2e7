/*
 * Holds one implementation of each polling database interface, all built by init and all sharing
 * this factory for the database alias and the SQL command set. init must run before any field or
 * psComponentScanSearch is used, since the fields stay null until then.
 */
package com.wellalin.pollingsystem.db;

import com.wellalin.pollingsystem.db.impl.PsAlarmsImpl;
import com.wellalin.pollingsystem.db.impl.PsClientsImpl;
import com.wellalin.pollingsystem.db.impl.PsDeviceComponentsImpl;
import com.wellalin.pollingsystem.db.impl.PsLoggersImpl;
import com.wellalin.pollingsystem.db.impl.PsPollingActivityImpl;
import com.wellalin.pollingsystem.db.impl.PsPropertiesImpl;
import com.wellalin.pollingsystem.db.impl.SQLCommandUpdates;
import com.wellalin.pollingsystem.db.impl.SQLCommands;

/**
 * easy access for all components of polling db!
 */

public class PsPollingFactory
{
	public PsLoggers psLoggers;
	public PsPollingActivity psEvents;
	public PsProperties psProps;
	public PsDeviceComponents psComponents;
	public PsClients psClients;
	public PsAlarms psAlarms;
	public String DB_ALIAS;
	private SQLCommands sqlCommands;
	public PsDeviceComponentScanSearch psComponentScanSearch()
	{
		return psComponents.getScanSearch();
	}

	public void init(String DB_ALIAS,boolean USE_MYSQL) throws Exception
	{
		this.DB_ALIAS=DB_ALIAS;
		// Assigned before the implementations are constructed, so any of them can already read
		// getSQL and DB_ALIAS when handed this factory.
		sqlCommands=new SQLCommands(USE_MYSQL);
		psLoggers=new PsLoggersImpl(this);
		psEvents=new PsPollingActivityImpl(this);
		psProps=new PsPropertiesImpl(this);
		psComponents=new PsDeviceComponentsImpl(this);
		psClients=new PsClientsImpl(this);
		psAlarms=new PsAlarmsImpl(this);
	}
	
	public SQLCommands getSQL()
	{
		return sqlCommands;
	}

	private void update(int realDBversion) throws Exception
	{
		SQLCommandUpdates updater=new SQLCommandUpdates(this);
		// Only versions 2 and 5 run an updater step; any other value does nothing.
		switch(realDBversion)
   	{
			case 2: updater.exec_2();
				break;
			case 5: updater.exec_5();
		}
	}
}
