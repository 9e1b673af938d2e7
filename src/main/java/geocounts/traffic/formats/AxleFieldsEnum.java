/*
 * Maps each VA field name to an AxleRec value. set converts through UnitsUsed into metres and
 * kilograms, and get writes the stored metric value with Double.toString, so a file read in US
 * units is written back metric.
 */
package geocounts.traffic.formats;

/**
 * The fields an axle record can carry (header VA). In a GC file the values are metric; set()
 * converts from the units given.
 */
public enum AxleFieldsEnum {
	/** spacing to the axle in front, m */
	aspace,
	/** axle mass, kg */
	amass;

	/** Stores text, given in units, into the axle. */
	public void set(String text, UnitsUsed units, AxleRec target) {
		// Text that is not a number throws NumberFormatException before the target is changed.
		double value = Double.parseDouble(text);
		switch (this) {
			case aspace -> target.aspaceMeters = units.toMeters(value);
			case amass -> target.amassKg = units.toKg(value);
		}
	}

	/** The axle's value as GC text (metric). */
	public String get(AxleRec rec) {
		return switch (this) {
			case aspace -> Double.toString(rec.aspaceMeters);
			case amass -> Double.toString(rec.amassKg);
		};
	}
}
