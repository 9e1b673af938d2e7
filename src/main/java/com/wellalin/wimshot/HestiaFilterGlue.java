/*
 * Passes each vehicle from the Hestia logger to its HestiaMonitoringDevice through vehiclePassed,
 * with an estimated time since arrival, and always lets the vehicle through.
 */
package com.wellalin.wimshot;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;

class HestiaFilterGlue extends VehicleFilter
{
    private long timeOutDistance = 10;
    private long transmissionDelay = 1000;

    private HestiaMonitoringDevice device;

    public HestiaFilterGlue(HestiaMonitoringDevice device) throws Exception
    {
        this.device = device;
    }

    /**
     *  Estimates the milliseconds elapsed since the vehicle arrived, from its length and speed (kph).
     */
    private double msecSinceVehicleArrived(Vehicle veh)
    {
        // For a 15 m vehicle at 72 kph (20 m/s): 1000 × (15 + 10) / 20 + 1000 = 2250 ms.
        return 1000d*(veh.getLength() + timeOutDistance)/(veh.getSpeed()/3.6) + transmissionDelay;
    }

    public boolean doFilter(com.wellalin.traffic.common.Vehicle veh) throws Exception
    {
        device.vehiclePassed(veh, (long) msecSinceVehicleArrived(veh));
        return true;
    }
}
