/*
 * Builds random test vehicles from one shared Random. The axles are filled first, so that the
 * length can be derived from the wheel base.
 */
package com.wellalin.traffic.common;

import java.util.Random;

/**
 * Makes made-up vehicles for trying out the programs without a device.
 */
public class RandomVehicleFactory {

	private static final Random random = new Random();

	/**
	 * A vehicle of any kind in the given lane, timed now: 2 to 6 axles, each of 2 to 10 t and
	 * (after the first) 1.2 to 6 m from the one in front, 60 to 120 km/h, 2.5 m longer than its
	 * wheel base, and its class the number of its axles.
	 */
	public static Vehicle anything(int lane) {
		// nextInt(5) gives 0 to 4, so a vehicle has 2 to 6 axles.
		int axles = 2 + random.nextInt(5);
		Vehicle result = new Vehicle(axles);
		for (int i = 0; i < axles; i++) {
			result.getAxle(i).setMass(2 + 8 * random.nextDouble());
			// The first axle keeps spacing 0, because Vehicle sums spacings from axle 1 to get the
			// wheel base.
			if (i > 0) {
				result.getAxle(i).setSpacing(1.2 + 4.8 * random.nextDouble());
			}
		}
		result.setLane(lane);
		result.setTime(System.currentTimeMillis());
		result.setSpeed(60 + 60 * random.nextDouble());
		result.setLength(result.wheelBase() + 2.5);
		result.setVehicleClass(axles);
		return result;
	}
}
