package com.wellalin.pollingsystem.rtreports;

import com.wellalin.traffic.common.TrafficMonitoringStation;

/**
 * Fails to retrieve stations from the traffic server anyways 
 */
class GetStationsFromTrafficServerError
	extends GetStationsFromTrafficServer {

	private final Exception ex;
	
	public GetStationsFromTrafficServerError( Exception error ){
	
		this.ex = error;
	}
	
	
	@Override
	public TrafficMonitoringStation getStationRec(String stationID) throws Exception {
		
		// The same instance is thrown on every call, so its stack trace shows where it was
		// created.
		throw ex;
	}

}
