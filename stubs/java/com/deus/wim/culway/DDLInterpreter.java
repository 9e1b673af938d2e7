/*
 * Stand-in for the com.deus.wim.culway library, which no registry serves: rebuilds a vehicle from
 * the raw detector data of a DDL block whose message is an error. Axles are the S2 hits from the
 * given first one; the speed is the detector spacing over the first axle's transit (its S2 time
 * less its S1 time), the spacings come from the S1 times, and each axle's mass from its peak
 * strains above the quiescent level of each channel.
 */
package com.deus.wim.culway;

import com.wellalin.traffic.common.Vehicle;

public class DDLInterpreter {
	private final int firstS1, firstS2;
	private final CulwayCalibrationFactors factors;
	private CulwayDDLRec rec;

	public DDLInterpreter(int firstS1, int firstS2, CulwayCalibrationFactors factors) {
		this.firstS1 = firstS1;
		this.firstS2 = firstS2;
		this.factors = factors;
	}

	public void set(CulwayDDLRec rec) {
		this.rec = rec;
	}

	/** The vehicle of the block, in the given lane and class, timed now. */
	public Vehicle rescueVehicle(int lane, int vehicleClass) throws Exception {
		int axles = Math.min(rec.S2 - firstS2, rec.S1 - firstS1);
		if (axles < 1)
			throw new Exception("DDL block without axles: S1=" + rec.S1 + " S2=" + rec.S2);
		double kph = factors.speedKph(rec.s2Times[firstS2] - rec.s1Times[firstS1]);
		Vehicle veh = new Vehicle(axles);
		veh.setLane(lane);
		veh.setVehicleClass(vehicleClass);
		veh.setTime(System.currentTimeMillis());
		veh.setSpeed(Math.round(kph * 10) / 10.0);
		for (int i = 0; i < axles; i++) {
			if (i > 0)
				veh.getAxle(i).setSpacing(Math.round(kph / 3.6 * (rec.s1Times[firstS1 + i] - rec.s1Times[firstS1 + i - 1])) / 1000.0);
			int counts = 0;
			int[] peaks = rec.strain[firstS2 + i];
			for (int ch = 0; ch < peaks.length && ch < rec.quiescent.length; ch++)
				counts += Math.max(0, peaks[ch] - rec.quiescent[ch]);
			veh.getAxle(i).setMass(counts * factors.getKgPerStrainCount() / 1000.0);
		}
		veh.setLength(veh.wheelBase());
		return veh;
	}
}
