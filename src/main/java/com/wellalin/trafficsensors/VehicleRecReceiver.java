package com.wellalin.trafficsensors;

import geocounts.traffic.formats.VehicleRec;

/** This accepts either a axle stream event or a finished VehicleRec. */
public interface VehicleRecReceiver {
	/**
	 * Unlike the axle-event overload, this one may throw, so callers must handle failures.
	 */
	public void receive(VehicleRec veh) throws Exception ;
	
	public void receive(AxleDetection axledetection) ;

}
