/*
 * Gives each record a time fixed once by a subclass constructor, which sorting and range finding
 * then read.
 */
package geocounts.traffic.formats;

/** A record of a GC file's body that happened at one instant: a vehicle or a monitoring event. */
public abstract class ObservationRec implements TimedObject {
	private final long time;

	protected ObservationRec(long time) {
		this.time = time;
	}

	/** The time of the observation, ms since the epoch (UTC). */
	@Override
	public long getTime() {
		return time;
	}
}
