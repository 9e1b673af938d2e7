/*
 * Drives three ways of turning axle hits into vehicles and checks what each emits. DetectorGCIO
 * converts a file of timed hits on two channels, with their sensor spacing in the header, into a
 * file of vehicle records. VehicleClusterDetectorAlgorithm and VehiclePatternFinderAlgorithm take
 * hits one by one after setListener and start, hand each finished vehicle to the Vehicles list,
 * and are closed at the end. Their expected spacings follow from the gaps between hits at 65 mph,
 * about 29.06 m/s.
 */
package com.wellalin.trafficsensors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import geocounts.formats.io.RawTrafficDataFileTXTDecoder;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.EquipmentChannelElementField;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

/** Axle hits turned into vehicles: from a GC file of detections, by clusters, by a class pattern. */
class VehicleDetectorsTest {

	@TempDir
	Path dir;

	/** Collects the vehicles an algorithm gives. */
	static class Vehicles extends ArrayList<VehicleRec> implements VehicleRecReceiver {
		public void receive(VehicleRec veh) { add(veh); }
		/**
		 * Single axle detections are ignored; only finished vehicles are collected.
		 */
		public void receive(AxleDetection axledetection) { }
	}

	/** Spacings in metres, rounded to the centimetre. */
	static List<Double> spacings(VehicleRec veh) {
		// The first axle has no spacing before it and is skipped; spacings are rounded to
		// hundredths, so 3.4869 becomes 3.49.
		return veh.axles.stream().skip(1).map(a -> Math.round(a.aspaceMeters * 100) / 100.0).collect(Collectors.toList());
	}

	@Test
	void detectorGCIOTurnsAFileOfDetectionsIntoAFileOfVehicles() throws Exception {
		// two axles 2.5 m apart at 20 m/s over detectors 2 m apart: channel 0 leads, channel 1 trails
		RawTrafficData detections = new RawTrafficData();
		detections.header.S.addChannel(0);
		detections.header.S.addChannel(1);
		// The 2.0 m between the detectors turns hit times into speed: channel 1 fires 100 ms after
		// channel 0, and 2.0 m / 0.1 s = 20 m/s = 72 km/h.
		detections.header.S.SE.addChannelRec(EquipmentChannelElementField.sensorspacing, 0, "2.0");
		long t = 1_800_000_000_000L;
		// The second axle reaches channel 0 125 ms after the first, and 0.125 s × 20 m/s gives the
		// 2.5 m spacing.
		for (long[] hit : new long[][] { { 0, 0 }, { 1, 100 }, { 0, 125 }, { 1, 225 } })
			detections.addObservation(VehicleRec.createNoTZ((int) hit[0], t + hit[1]));
		File in = dir.resolve("detections.txt").toFile(), out = dir.resolve("vehicles.txt").toFile();
		RawTrafficDataFileTXTEncoder.writeData(in, detections);

		new DetectorGCIO().convert(in, out, true, null);

		RawTrafficData vehicles = RawTrafficDataFileTXTDecoder.loadFromFile(out, true);
		assertEquals(1, vehicles.numberOfObservations());
		VehicleRec car = vehicles.observations().get(0);
		assertEquals(1, car.channelID);
		assertEquals(2, car.naxles);
		assertEquals(72.0, car.speedKph, 0.5);
		assertEquals(List.of(2.5), spacings(car));
	}

	@Test
	void clustersOfFiveAxlesOverSevenMetresAreVehicles() throws Exception {
		VehicleClusterDetectorAlgorithm algorithm = new VehicleClusterDetectorAlgorithm();
		Vehicles vehicles = new Vehicles();
		algorithm.setListener(vehicles);
		algorithm.start();
		// at 65 mph: a five-axle truck (3.5, 1.3, 6.0, 1.2 m), a lone hit 58 m on, four axles of a short vehicle
		for (long time : new long[] { 1000, 1120, 1165, 1371, 1412, 3412, 5412, 5450, 5500, 5540 })
			algorithm.pushDetection(time, 0, 0);
		// A hit on detector 1 returns null and joins no cluster of detector 0's hits.
		assertNull(algorithm.pushDetection(1200, 1, 0), "another detector is not clustered");
		algorithm.close();

		// The lone hit and the closing group of four hits yield no vehicle; only the five-axle
		// group is sent.
		assertEquals(1, vehicles.size());
		// A vehicle takes the time of its first axle hit.
		assertEquals(1000, vehicles.get(0).getTime());
		// The gaps of 120, 45, 206 and 41 ms at about 29.06 m/s give 3.49, 1.31, 5.99 and 1.19 m.
		assertEquals(List.of(3.49, 1.31, 5.99, 1.19), spacings(vehicles.get(0)));
	}

	@Test
	void theClassNinePatternIsFoundAmongTheHits() throws Exception {
		VehiclePatternFinderAlgorithm algorithm = new VehiclePatternFinderAlgorithm();
		algorithm.addFHWAClass9();
		Vehicles vehicles = new Vehicles();
		algorithm.setListener(vehicles);
		algorithm.start();
		// a stray hit, a class 9 (3.45, 1.14, 7.45, 0.98 m at 65 mph), and a hit well after it
		for (long time : new long[] { 0, 2000, 2119, 2158, 2414, 2448, 7000 })
			algorithm.pushDetection(time, 0, 0);
		// A detector 1 hit among the truck's hits does not break the pattern.
		algorithm.pushDetection(2300, 1, 0);
		algorithm.close();

		// The stray hits at 0 and 7000 ms are kept out of the single vehicle.
		assertEquals(1, vehicles.size());
		VehicleRec truck = vehicles.get(0);
		assertEquals(2000, truck.getTime());
		assertEquals(5, truck.axles.size());
		// The gaps of 119, 39, 256 and 34 ms at about 29.06 m/s give 3.46, 1.13, 7.44 and 0.99 m.
		assertEquals(List.of(3.46, 1.13, 7.44, 0.99), spacings(truck));
		// 65 mph × 1.609344 = 104.6 km/h, the speed these spacings imply.
		assertEquals(104.6, truck.speedKph, 0.1);
	}
}
