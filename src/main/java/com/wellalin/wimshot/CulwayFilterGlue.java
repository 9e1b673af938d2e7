package com.wellalin.wimshot;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;

class CulwayFilterGlue extends VehicleFilter {
    private CulwayMonitoringDevice device;

    public CulwayFilterGlue (CulwayMonitoringDevice device) {
	this.device = device;
    }


    /**
     * Estimates how long ago the vehicle arrived.
     * @param veh the vehicle
     * @return estimated number of milliseconds
     */
    private double msecSinceVehicleArrived (Vehicle veh) {
	    //estimate arrival
	    //((Distance?)/(Speed KPH / 3.6)) * 1000
	return 1000d * (veh.getLength () + 10.0) / (veh.getSpeed () / 3.6d) + 1000.0;	    
    }


    /**
     * Pass vehicles on to the monitoring device.
     * @param veh Vehicle passed over detectors
     * @return true
     */
    public boolean doFilter (Vehicle veh) throws Exception {
	// Speed is in km/h, divided by 3.6 to get metres per second. A 5 m vehicle at 36 km/h gives
	// 1000 * 15 / 10 + 1000 = 2500 ms. Speed 0 divides to infinity, which the long cast turns into
	// Long.MAX_VALUE.
	device.vehiclePassed (veh, (long)msecSinceVehicleArrived (veh));
	return true;
    }

}
