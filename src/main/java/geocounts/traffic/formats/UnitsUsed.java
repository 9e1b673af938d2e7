/*
 * Keeps the source's system of units and converts lengths and masses to metric with one factor per
 * system; speeds are left to the system's EnumSpeedUnit. The system is the only state, so copyFrom
 * and set just assign it.
 */
package geocounts.traffic.formats;

import geocounts.formats.units.EnumSpeedUnit;

/**
 * The units a source reports in (header F.FU). The records of a RawTrafficData and the values of a
 * GC file are always metric (m, km/h, kg); the set(value, units, target) calls of the field enums
 * convert from these units on the way in.
 */
public class UnitsUsed {
	public enum SystemOfUnits {
		metric(EnumSpeedUnit.kph, 1.0, 1.0),
		/** feet, mph and pounds */
		uscustomary(EnumSpeedUnit.mph, 0.3048, 0.45359237);

		private final EnumSpeedUnit speed;
		private final double metersPerUnit;
		private final double kgPerUnit;

		private SystemOfUnits(EnumSpeedUnit speed, double metersPerUnit, double kgPerUnit) {
			this.speed = speed;
			this.metersPerUnit = metersPerUnit;
			this.kgPerUnit = kgPerUnit;
		}

		/** New units of this system. */
		public UnitsUsed createDefault() {
			UnitsUsed result = new UnitsUsed();
			set(result);
			return result;
		}

		/** Makes the target use this system. */
		public void set(UnitsUsed target) {
			target.system = this;
		}
	}

	private SystemOfUnits system = SystemOfUnits.metric;

	public EnumSpeedUnit getSpeed() {
		return system.speed;
	}

	void copyFrom(UnitsUsed other) {
		system = other.system;
	}

	double toMeters(double length) {
		// Under uscustomary, 20 feet gives 6.096 m; under metric the value is unchanged.
		return length * system.metersPerUnit;
	}

	double toKg(double mass) {
		// Under uscustomary, 1000 pounds gives 453.59237 kg.
		return mass * system.kgPerUnit;
	}

	/** The name of the system of units, as GC text. */
	@Override
	public String toString() {
		return system.name();
	}
}
