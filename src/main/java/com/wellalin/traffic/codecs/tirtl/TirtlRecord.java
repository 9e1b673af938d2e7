/*
 * Holds one TIRTL vehicle and turns it into the program's two vehicle forms. channel decides
 * whether a vehicle going the other way is counted apart. toVehicle builds a Vehicle for realtime
 * use, and toVehicle(boolean, boolean) builds a VehicleRec. Both turn millimetres into metres and
 * read the axle spacings as the gaps between consecutive axles.
 */
package com.wellalin.traffic.codecs.tirtl;

import com.wellalin.traffic.common.Vehicle;

import geocounts.traffic.formats.VehicleRec;

/**
 * One vehicle as a TIRTL sensor reports it. The sensor counts lanes across the road, whatever the
 * direction of travel; a negative speed is a vehicle travelling the other way.
 */
public class TirtlRecord {

	/**
	 * A vehicle travelling against the lane's direction (negative speed) is given the channel of its
	 * lane plus this, when negative speeds are turned into channels.
	 */
	public static final int NEGSPEED_CHANNEL_OFFSET = 16;

	/** the sensor's running number of the vehicle */
	public long Tag;
	/** the lane across the road, from 1 */
	public int Lane_ShouldBeChannel;
	/** local time at the site, in ms as if UTC (no time zone applied) */
	public long time;
	/** km/h, negative for the other direction */
	public double speedKph;
	public int numberOfAxles;
	public double wheelbaseMm;
	public int vehicleClass;
	/** the spacing of each axle to the one in front, mm (one fewer than the axles) */
	public double[] axleSpacingsMm = new double[0];

	/**
	 * The channel of the vehicle: its lane, or for a negative speed, with negSpeedToChannel, its
	 * lane plus NEGSPEED_CHANNEL_OFFSET.
	 */
	public int channel(boolean negSpeedToChannel) {
		// Only the sign of the speed matters. Lane 2 at -80 km/h gives 18 with the option on and 2
		// with it off; a speed of 0 keeps the lane.
		return (negSpeedToChannel && speedKph < 0) ? Lane_ShouldBeChannel + NEGSPEED_CHANNEL_OFFSET : Lane_ShouldBeChannel;
	}

	/** The vehicle for realtime use: lane, time, speed (unsigned), class and axle spacings. */
	public Vehicle toVehicle() {
		Vehicle result = new Vehicle(numberOfAxles);
		result.setTime(time);
		result.setLane(Lane_ShouldBeChannel);
		result.setSpeed(Math.abs(speedKph));
		result.setVehicleClass(vehicleClass);
		// Axle 0 keeps spacing 0 and axle i gets spacing i-1 in metres, so {3200, 1300} mm on
		// three axles gives 3.2 m and 1.3 m. The bound stops at the shorter of axles and spacings,
		// so a short ASPACE leaves the later spacings at 0.
		for (int i = 1; i < numberOfAxles && i <= axleSpacingsMm.length; i++) {
			result.getAxle(i).setSpacing(axleSpacingsMm[i - 1] / 1000.0);
		}
		return result;
	}

	/**
	 * The vehicle as a GEOCOUNTS record.
	 *
	 * @param negSpeedToChannel see {@link #channel(boolean)}
	 * @param keepSpeedSign false: the speed is given unsigned
	 */
	public VehicleRec toVehicle(boolean negSpeedToChannel, boolean keepSpeedSign) {
		// The channel, not the lane, goes into the record, so reverse traffic can get its own
		// channel here, while toVehicle() keeps the lane.
		VehicleRec result = VehicleRec.createNoTZ(channel(negSpeedToChannel), time);
		result.id = Tag;
		result.speedKph = keepSpeedSign ? speedKph : Math.abs(speedKph);
		result.naxles = numberOfAxles;
		result.wheelbaseMeters = wheelbaseMm / 1000.0;
		result.otherClassifications.vclassType[0] = vehicleClass;
		for (int i = 0; i < numberOfAxles; i++) {
			// One axle is added per counted axle; the first axle, and any axle without a spacing,
			// gets 0.
			result.addAxle().aspaceMeters = (i > 0 && i <= axleSpacingsMm.length) ? axleSpacingsMm[i - 1] / 1000.0 : 0;
		}
		return result;
	}
}
