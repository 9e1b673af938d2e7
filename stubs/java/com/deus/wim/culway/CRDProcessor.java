/*
 * Stand-in for the com.deus.wim.culway library, which no registry serves: turns CRD vehicle
 * records into vehicles with the site's calibration. The speed comes from the first axle's transit
 * over the detector spacing, each axle spacing from that speed and the axle's gap, the length is
 * the wheel base, and each vehicle is counted in the tally it is given.
 */
package com.deus.wim.culway;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

public class CRDProcessor {
	private final CulwayCalibrationFactors factors = new CulwayCalibrationFactors();

	public CulwayCalibrationFactors getFactors() {
		return factors;
	}

	public Vehicle process(CRDVehicleRec rec, WimnetTally tally) {
		Vehicle veh = new Vehicle(rec.massesKg.length);
		veh.setId(rec.number);
		veh.setLane(rec.lane);
		veh.setTime(rec.time);
		veh.setVehicleClass(rec.vehicleClass);
		double kph = factors.speedKph(rec.transitMs);
		veh.setSpeed(Math.round(kph * 10) / 10.0);
		for (int i = 0; i < rec.massesKg.length; i++) {
			veh.getAxle(i).setMass(rec.massesKg[i] / 1000.0);
			veh.getAxle(i).setSpacing(Math.round(kph / 3.6 * rec.gapsMs[i]) / 1000.0);
		}
		veh.setLength(veh.wheelBase());
		tally.add(veh);
		return veh;
	}
}
