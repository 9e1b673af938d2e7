/*
 * Mutable metric values for one axle, created only inside this package.
 */
package geocounts.traffic.formats;

/** One axle of a vehicle record. */
public class AxleRec {
	/** spacing to the axle in front (0 for the first axle), m */
	public double aspaceMeters;
	public double amassKg;

	AxleRec() {
	}
}
