/*
 * Gives station lookups one entry point: connect opens a cloud connection for the client ID and
 * wraps it in the querying subclass, while error wraps an exception that every lookup rethrows.
 */
package com.wellalin.pollingsystem.rtreports;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.connectorapi.client.WellalinConnection;

/**
 * Retrieve station information from a TrafficServer system
 */
public abstract class GetStationsFromTrafficServer {

	
	static public GetStationsFromTrafficServer connect( String clientID ) throws Exception
	{
		return new GetStationsFromTrafficServerOK( WellalinConnection.openCloud(clientID, "tps") );
	}
	
	static public GetStationsFromTrafficServer error( Exception ex )
	{
		return new GetStationsFromTrafficServerError( ex );
	}
	
	
	abstract public TrafficMonitoringStation getStationRec( String stationID ) throws Exception;
}
