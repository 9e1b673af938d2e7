/*
 * Runs tally operators on small RawTrafficData sets built by hand and checks the tallies, header
 * fields and records they leave, each test following one device's chain of operators. The helpers
 * add vehicles through the header's VV template and find a tally by channel and time. The order of
 * calls matters: hourly tallies are built before classes are removed, and tallies are shifted
 * before the file is trimmed and partial hours are dropped.
 */
package geocounts.traffic.formats.operators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.wellalin.traffic.common.TimeUtils;

import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.MonitoringEventRec;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;
import geocounts.traffic.formats.WKClassificationSystemName;

import static geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace.*;

class TallyOperatorsTest {
	static final long MIN = TimeUtils.MSEC_IN_MINUTE;
	static final long HOUR = TimeUtils.MSEC_IN_HOUR;
	/** 2021-01-11 01:00 UTC */
	static final long H = TimeUtils.newCalendar(2021, 0, 11, 1, 0, 0, 0).getTimeInMillis();

	/**
	 * Builds the record from the header's VV template and files its class in the first
	 * classification slot before adding it to data.
	 */
	static VehicleRec vehicle(RawTrafficData data, int channel, long time, double kph, double lengthM, int vclass) {
		VehicleRec veh = data.header.VV.create(channel, time);
		veh.speedKph = kph;
		veh.lengthMeters = lengthM;
		veh.otherClassifications.vclassType[0] = vclass;
		data.addObservation(veh);
		return veh;
	}

	/**
	 * Linear search that returns null when no tally has that channel and time.
	 */
	static VehicleTallyRec tally(RawTrafficData data, int channel, long time) {
		for (VehicleTallyRec t : data.tallies()) {
			if (t.channelID == channel && t.time == time) return t;
		}
		return null;
	}

	/** EMU: 15-minute tallies per channel and period fill the T.TF columns; the recent-packet file drops the last, unfinished period. */
	@Test
	void rebuild15mCountsEachChannelAndPeriodIntoTheDeclaredFields() {
		RawTrafficData data = new RawTrafficData();
		data.header.T.TD = TallyDurationEnum.off;
		for (int ch = 1; ch <= 3; ch++) data.header.S.addChannel(ch);
		for (TrafficMonitoringTallyFieldNamespace f : new TrafficMonitoringTallyFieldNamespace[] {motorized, speeda, speeds, speedpct85, headway, gap, occupancy}) {
			data.header.T.TF.addField(f);
		}
		data.header.T.TL.setFrom("short/long", new double[] {6, 12});
		vehicle(data, 1, H + 2 * MIN, 70, 4, 1);
		vehicle(data, 1, H + MIN, 50, 4, 1);
		vehicle(data, 2, H + 5 * MIN, 80, 5, 1);
		vehicle(data, 1, H + 20 * MIN, 60, 15, 3);
		// This tally is on channel 9, which is never added as a channel, and it must be gone after
		// the rebuild.
		data.addTally(data.header.T.create(9, 0, 0)); // stale, replaced

		Rebuild15mTalliesFromVehicles op = new Rebuild15mTalliesFromVehicles();
		op.operate(data);

		assertEquals(TallyDurationEnum.m15, data.header.T.TD);
		assertEquals(6, data.tallies().size()); // 3 channels x 2 periods
		VehicleTallyRec t = tally(data, 1, H);
		assertEquals(2.0, t.values.get(motorized));
		// Speeds 50 and 70 give a mean of 60 and a spread of 10, which is the population form (the
		// sample form would give about 14.14). Their 85th percentile is 70.
		assertEquals(60.0, t.values.get(speeda));
		assertEquals(10.0, t.values.get(speeds), 1e-9);
		assertEquals(70.0, t.values.get(speedpct85));
		// Headway is the 60 s between the two vehicles. Gap takes off the 0.288 s that the leading
		// 4 m vehicle needs at 50 km/h. Occupancy is the vehicles' summed length over speed as a
		// share of the 900 s period. A 4 m length falls in the first length bin.
		assertEquals(60.0, t.values.get(headway));
		assertEquals(60 - 4 / (50 / 3.6), t.values.get(gap), 1e-9);
		assertEquals((4 / (50 / 3.6) + 4 / (70 / 3.6)) / 900 * 100, t.values.get(occupancy), 1e-9);
		assertEquals(List.of(2, 0), List.of(t.countsLength[0], t.countsLength[1]));

		t = tally(data, 1, H + 15 * MIN);
		assertEquals(1.0, t.values.get(motorized));
		// Headway reaches back across the period boundary: 01:02 to 01:20 is 1080 s. The 15 m
		// vehicle falls in the second bin.
		assertEquals(1080.0, t.values.get(headway));
		assertEquals(1, t.countsLength[1]);
		assertEquals(1.0, tally(data, 2, H).values.get(motorized));

		t = tally(data, 3, H); // a channel without vehicles still gets its tallies
		assertEquals(0.0, t.values.get(motorized));
		assertNull(t.values.get(speeda));
		assertEquals(2, t.countsLength.length);

		// Rerunning on the same data rebuilds from the four vehicles and drops the 01:15 period.
		// That leaves one tally per channel and the vehicles untouched.
		op.options.trimLastTally = true;
		op.operate(data);
		assertEquals(3, data.tallies().size());
		assertTrue(data.tallies().stream().allMatch(x -> x.time == H));
		assertEquals(4, data.numberOfObservations());
	}

	/** TIRTL: two-detector fields, hourly tallies with 10 km/h speed bins, then classes removed from the vehicles only. */
	@Test
	void tirtlDayGetsHourlyTalliesOfAllVehiclesBeforeClassesAreRemoved() {
		RawTrafficData data = new RawTrafficData();
		SetVehicleFieldsForTwoDetectors fields = new SetVehicleFieldsForTwoDetectors();
		fields.setTypeClassInfo("austroads94", 13, 0);
		fields.hasAxleSpacings = true;
		fields.hasWeight = false;
		fields.addClassifier(WKClassificationSystemName._10kph);
		fields.operate(data);
		List<VehicleFieldsEnum> vv = data.header.VV.getFields();
		assertTrue(vv.containsAll(List.of(VehicleFieldsEnum.naxles, VehicleFieldsEnum.speed, VehicleFieldsEnum.wheelbase, VehicleFieldsEnum.vclass1)));
		assertFalse(vv.contains(VehicleFieldsEnum.mass) || vv.contains(VehicleFieldsEnum.length));
		assertEquals(List.of(AxleFieldsEnum.aspace), data.header.VA.getFields());

		data.header.S.addChannel(1);
		// Vehicles at 01:10, 01:50 and 02:10 give two hourly tallies. With 10 km/h bins, 55, 95
		// and 105 km/h land in bins 5, 9 and 10 of 20.
		vehicle(data, 1, H + 10 * MIN, 55, 0, 1);
		vehicle(data, 1, H + 50 * MIN, 95, 0, 3);
		vehicle(data, 1, H + 70 * MIN, 105, 0, 1);
		new RebuildHourlyTalliesFromVehicles().operate(data);
		// Classes are removed after the tallies are built, so the tallies still count all three
		// vehicles while only the class-3 vehicle remains.
		new RemoveVehicleClasses(new int[] {1, 2}).operate(data);

		assertEquals(TallyDurationEnum.m60, data.header.T.TD);
		assertEquals(2, data.tallies().size());
		VehicleTallyRec t = tally(data, 1, H);
		assertEquals(2.0, t.values.get(motorized));
		assertEquals(75.0, t.values.get(speeda));
		assertEquals(20, t.countsSpeed.length);
		assertEquals(1, t.countsSpeed[5]);
		assertEquals(1, t.countsSpeed[9]);
		assertEquals(1, tally(data, 1, H + HOUR).countsSpeed[10]);
		assertEquals(1, data.numberOfObservations());
		assertEquals(3, data.observations().get(0).otherClassifications.vclassType[0]);
	}

	/** SmartSensor HD: UTC tallies shifted into local time, trimmed to the local day, then hours without all their periods removed. */
	@Test
	void smartSensorDayIsShiftedTrimmedAndLosesPartialHours() {
		long day = TimeUtils.newCalendar(2021, 0, 11).getTimeInMillis();
		RawTrafficData data = new RawTrafficData();
		data.header.T.TD = TallyDurationEnum.m15;
		// UTC tallies whose local (UTC+2) times run from 23:30 the day before to 23:30, without 05:15
		for (long t = day - 2 * HOUR - 30 * MIN; t <= day + 21 * HOUR + 30 * MIN; t += 15 * MIN) {
			// Starting at day − 2:30 in 15-minute steps, the loop adds 96 tallies. The skipped UTC
			// 03:15 becomes 05:15 after the shift.
			if (t == day + 3 * HOUR + 15 * MIN) continue;
			data.addTally(data.header.T.create(1, 0, t));
		}
		vehicle(data, 1, day - MIN, 50, 4, 1);
		vehicle(data, 1, day + HOUR, 50, 4, 1);
		data.addMonitoringEvent(MonitoringEventRec.createNoTZ(day + 24 * HOUR));

		// Only tallies move: the vehicle at day − 1 min stays before the day and is trimmed, which
		// leaves one observation.
		new ShiftTallyTimes(2).operate(data);
		assertEquals(day - 30 * MIN, data.tallies().get(0).time);
		// The stop is excluded, so the event at day + 24 h is removed, along with the tallies of
		// 23:30 and 23:45 the day before. SR takes both bounds.
		new TrimFile(day, day + 24 * HOUR).operate(data);
		assertEquals(day, data.tallies().get(0).time);
		assertEquals(day, data.header.S.SR.getStartTime());
		assertEquals(day + 24 * HOUR, data.header.S.SR.getStopTime());
		assertEquals(1, data.numberOfObservations());
		assertTrue(data.monitoringevents().isEmpty());
		new RemovePartialHours().operate(data);

		// hours 00 to 22 but 05: 05 lacks 05:15, 23 lacks 23:45
		assertEquals(22 * 4, data.tallies().size());
		for (VehicleTallyRec t : data.tallies()) {
			long hour = (t.time - day) / HOUR;
			assertTrue(hour >= 0 && hour <= 22 && hour != 5, "hour " + hour);
		}
	}
}
