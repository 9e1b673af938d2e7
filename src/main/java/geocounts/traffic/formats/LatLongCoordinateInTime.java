/*
 * Pairs a time with a coordinate it owns. The coordinate field is final, so setFrom copies values
 * into it instead of sharing the other object's coordinate.
 */
package geocounts.traffic.formats;

import java.io.Serializable;

/** A coordinate with the time (ms, UTC) it was taken. */
public class LatLongCoordinateInTime implements TimedObject, Serializable {
	private static final long serialVersionUID = 1L;

	protected long dateTime;
	private final LatLongCoordinate coordinate = new LatLongCoordinate();

	@Override
	public long getTime() {
		return dateTime;
	}

	public LatLongCoordinate getCoordinate() {
		return coordinate;
	}

	/** True once the coordinate is anything other than 0,0. */
	public boolean isSet() {
		// Example: 0,5 counts as set. Only both values exactly zero read as unset, so a real point
		// at 0,0 looks unset.
		return coordinate.latitude != 0 || coordinate.longitude != 0;
	}

	public void setFrom(LatLongCoordinateInTime other) {
		this.dateTime = other.dateTime;
		this.coordinate.setFrom(other.coordinate);
	}
}
