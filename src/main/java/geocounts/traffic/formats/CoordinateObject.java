/*
 * Lets callers read a location from any object that has one.
 */
package geocounts.traffic.formats;

/** Something that has a place on the map. */
public interface CoordinateObject {
	public LatLongCoordinate getCoordinate();
}
