/*
 * Checks that field setters convert from the units a driver names to the metric values that
 * records keep. Speeds and lengths are converted, while counts, percentages and seconds go in
 * unchanged. Two UnitsUsed are built, one left metric and one switched to US customary, and the
 * same setters are called with each.
 */
package geocounts.traffic.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import geocounts.formats.units.EnumSpeedUnit;

class UnitConversionTest {

	/** Drivers hand values over in their own units; records keep them metric. */
	@Test
	void valuesAreStoredMetricWhateverUnitsTheyCameIn() {
		UnitsUsed metric = UnitsUsed.SystemOfUnits.metric.createDefault();
		UnitsUsed us = UnitsUsed.SystemOfUnits.metric.createDefault();
		// set switches an existing UnitsUsed to US customary, so us starts as the same metric
		// default as metric.
		UnitsUsed.SystemOfUnits.uscustomary.set(us);

		// Lidar: metric text fields
		VehicleRec veh = VehicleRec.createNoTZ(1, 0);
		VehicleFieldsEnum.vehicleid.set("42", metric, veh);
		VehicleFieldsEnum.length.set("4.5", metric, veh);
		VehicleFieldsEnum.width.set("1.8", metric, veh);
		VehicleFieldsEnum.speed.set("72.5", metric, veh);
		assertEquals(42, veh.id);
		assertEquals(4.5, veh.lengthMeters);
		assertEquals(1.8, veh.widthMeters);
		assertEquals(72.5, veh.speedKph);

		VehicleFieldsEnum.speed.set("50", us, veh);
		VehicleFieldsEnum.length.set("10", us, veh);
		VehicleFieldsEnum.mass.set("2000", us, veh);
		// 50 mph × 1.609344 is 80.4672 km/h and 10 ft × 0.3048 is 3.048 m. 2000 lb is about 907.18
		// kg, and the test expects the whole number 907.
		assertEquals(80.4672, veh.speedKph, 1e-9);
		assertEquals(3.048, veh.lengthMeters, 1e-9);
		assertEquals(907, veh.massKg);

		// SmartSensor HD tallies: speeds converted, counts, % and seconds as given
		VehicleTallyRec tally = new RawTrafficDataHeader().T.create(1, 0, 0);
		TrafficMonitoringTallyFieldNamespace.speeda.set(60, us, tally);
		TrafficMonitoringTallyFieldNamespace.speedpct85.set(100, metric, tally);
		TrafficMonitoringTallyFieldNamespace.motorized.set(12, us, tally);
		TrafficMonitoringTallyFieldNamespace.occupancy.set(7.5, us, tally);
		TrafficMonitoringTallyFieldNamespace.gap.set(2.5, us, tally);
		// 60 mph gives 96.56064 km/h, and speedpct85, set with metric units, stays at 100.
		assertEquals(96.56064, tally.values.get(TrafficMonitoringTallyFieldNamespace.speeda), 1e-9);
		assertEquals(100.0, tally.values.get(TrafficMonitoringTallyFieldNamespace.speedpct85));
		assertEquals(12.0, tally.values.get(TrafficMonitoringTallyFieldNamespace.motorized));
		assertEquals(7.5, tally.values.get(TrafficMonitoringTallyFieldNamespace.occupancy));
		assertEquals(2.5, tally.values.get(TrafficMonitoringTallyFieldNamespace.gap));

		// GDOT: a speed limit given in the file's speed unit
		assertEquals(EnumSpeedUnit.mph, us.getSpeed());
		// toNative turns 65 mph into 104.60736 km/h and leaves 65 unchanged for metric units.
		assertEquals(104.60736, us.getSpeed().toNative(65), 1e-9);
		assertEquals(65.0, metric.getSpeed().toNative(65));
	}
}
