/*
 * A mutable pair of public degree fields. setFrom copies the two values, so the two objects stay
 * independent afterwards.
 */
package geocounts.traffic.formats;

import java.io.Serializable;

/** A latitude and longitude in decimal degrees. 0,0 stands for "not set". */
public class LatLongCoordinate implements Serializable {
	private static final long serialVersionUID = 1L;

	public double latitude;
	public double longitude;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLatLng(double lat, double lng) {
		this.latitude = lat;
		this.longitude = lng;
	}

	public void setFrom(LatLongCoordinate other) {
		setLatLng(other.latitude, other.longitude);
	}

	/** The coordinate as {latitude, longitude}; no height is kept, so the array stops there. */
	public double[] toLatLngHeight() {
		// Returns a fresh two-element array on each call, so changing the array leaves the
		// coordinate as it was.
		return new double[] {latitude, longitude};
	}
}
