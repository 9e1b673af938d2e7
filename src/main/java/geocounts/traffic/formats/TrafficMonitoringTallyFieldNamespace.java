/*
 * Names the tally values and stores them in a tally. The isSpeed flag decides whether a value
 * first goes through the source's speed unit.
 */
package geocounts.traffic.formats;

/**
 * The values a tally can carry (header T.TF). A tally holds them metric; set() converts speeds
 * from the units given, the other values (counts, %, s) have no units to convert.
 */
public enum TrafficMonitoringTallyFieldNamespace {
	/** number of motorized vehicles */
	motorized(false),
	/** occupancy, % */
	occupancy(false),
	/** mean speed */
	speeda(true),
	/** 85th percentile speed */
	speedpct85(true),
	/** standard deviation of the speeds */
	speeds(true),
	/** mean gap between vehicles, s */
	gap(false),
	/** mean headway, s */
	headway(false);

	private final boolean isSpeed;

	private TrafficMonitoringTallyFieldNamespace(boolean isSpeed) {
		this.isSpeed = isSpeed;
	}

	/** Stores the value, given in units, into the tally. */
	public void set(double value, UnitsUsed units, VehicleTallyRec target) {
		// Only speed fields pass through getSpeed().toNative; counts, percentages and seconds are
		// stored as given.
		target.values.put(this, isSpeed ? units.getSpeed().toNative(value) : value);
	}
}
