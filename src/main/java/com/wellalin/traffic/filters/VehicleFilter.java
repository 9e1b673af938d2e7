/*
 * Base class for vehicle sinks: the two consume methods are the entry points, routing vehicles to
 * doFilter and errors to doFilterOther.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;

/**
 * A sink for the vehicles a device reports. Devices hand each vehicle to {@link #consume(Vehicle)}
 * and each error they meet to {@link #consume(Exception)}; subclasses do the work in doFilter
 * and, for anything other than vehicles, doFilterOther.
 */
public abstract class VehicleFilter {

	/**
	 * Handles one vehicle.
	 * @return whether the vehicle was taken
	 */
	public abstract boolean doFilter(Vehicle veh) throws Exception;

	/**
	 * Handles anything other than a vehicle, such as an error. Here nothing is handled.
	 * @return whether the object was handled
	 */
	public boolean doFilterOther(Object obj) throws Exception {
		return false;
	}

	/** Passes the vehicle to doFilter; its errors go to the caller. */
	public void consume(Vehicle veh) throws Exception {
		// The boolean that doFilter returns is ignored here.
		doFilter(veh);
	}

	/** Passes the error to doFilterOther; one it does not handle is printed to standard error. */
	public void consume(Exception ex) throws Exception {
		// Exceptions thrown by doFilterOther itself reach the caller; only an error it leaves
		// unhandled is printed.
		if (!doFilterOther(ex)) {
			ex.printStackTrace();
		}
	}
}
