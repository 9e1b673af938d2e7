/*
 * Converts speeds to km/h by multiplying by a per-unit factor; 60 mph gives 96.56064 km/h.
 */
package geocounts.formats.units;

/** Speed units. GC files hold speeds in km/h, the native unit. */
public enum EnumSpeedUnit {
	kph(1.0), mph(1.609344);

	private final double kphPerUnit;

	private EnumSpeedUnit(double kphPerUnit) {
		this.kphPerUnit = kphPerUnit;
	}

	/** A speed given in this unit, in km/h. */
	public double toNative(double value) {
		return value * kphPerUnit;
	}
}
