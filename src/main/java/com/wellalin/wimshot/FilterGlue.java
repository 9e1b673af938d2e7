package com.wellalin.wimshot;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;

class FilterGlue extends VehicleFilter
{
    private TirtlMonitoringDevice device;

    public FilterGlue(TirtlMonitoringDevice device)
    {
        this.device = device;
    }

    /**
     *  Estimates the milliseconds elapsed since the vehicle arrived, from its length and speed (kph).
     */
    private double msecSinceVehicleArrived(Vehicle veh)
    {
        // Example: 20 m at 72 kph (20 m/s) gives 1000*(20+10)/20 + 1000 = 2500 ms. Speed 0 yields
        // Infinity, which the long cast turns into Long.MAX_VALUE.
        return 1000d*(veh.getLength()+10.0)/(veh.getSpeed()/3.6) + 1000d;
    }

    public boolean doFilter(com.wellalin.traffic.common.Vehicle veh) throws Exception
    {
        device.vehiclePassed(veh, (long) msecSinceVehicleArrived(veh));
        return true;
    }
}
