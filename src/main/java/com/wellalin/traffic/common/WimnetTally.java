/*
 * Accumulates one lane's counts of vehicles, classes and speed bins as add is called once per
 * vehicle; the getters expose the running totals.
 */
package com.wellalin.traffic.common;

/**
 * The count of one lane over one period: vehicles, vehicles by class (index 0 for unclassified,
 * classes 1 to 15) and vehicles by speed (20 bins of 10 km/h, the last one open-ended).
 */
public class WimnetTally {

	private static final int NUMBER_OF_CLASSES = 16;

	private int lane;
	private int vehCount;
	private final int[] rawClassCounts = new int[NUMBER_OF_CLASSES];
	private final SpeedBins speeds = new SpeedBins();

	/**
	 * Counts the vehicle in its lane, class and speed bin. A class outside 1 to 15 counts as
	 * unclassified.
	 */
	public void add(Vehicle veh) {
		// Overwritten by every vehicle, so lane is that of the last one added, and it stays 0
		// until the first add.
		lane = veh.getLane();
		vehCount++;
		int vehClass = veh.getVehicleClass();
		// Class 0, class 16 and any negative class all land in index 0.
		rawClassCounts[vehClass > 0 && vehClass < NUMBER_OF_CLASSES ? vehClass : 0]++;
		speeds.add(veh.getSpeed());
	}

	public int getLane() {
		return lane;
	}

	public int getVehCount() {
		return vehCount;
	}

	public int[] getRawClassCounts() {
		// Returns the live array, so a caller's writes change the tally.
		return rawClassCounts;
	}

	public SpeedBins getSpeeds() {
		return speeds;
	}

	/**
	 * Vehicle counts by speed: bin i holds speeds from 10*i up to 10*(i+1) km/h, the last bin all
	 * speeds from 190 km/h.
	 */
	public static class SpeedBins {
		private static final double BIN_WIDTH_KPH = 10;

		private final int[] counts = new int[20];

		void add(double kph) {
			// 92.5 km/h gives floor(9.25), which is bin 9; 250 km/h gives 25, clamped to bin 19; a
			// negative speed is clamped to bin 0.
			int bin = (int) Math.max(0, Math.min(counts.length - 1, Math.floor(kph / BIN_WIDTH_KPH)));
			counts[bin]++;
		}

		public int numberOfBins() {
			return counts.length;
		}

		public int getCount(int bin) {
			return counts[bin];
		}
	}
}
