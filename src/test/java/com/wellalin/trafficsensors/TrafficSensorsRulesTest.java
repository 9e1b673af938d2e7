/*
 * Checks two pieces of the axle-detection code directly: how one spacing of a VehiclePattern
 * scores against its tolerance bands, and how AxleDetectionRegistry.shiftDetections moves the
 * detections of a full registry.
 */
package com.wellalin.trafficsensors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class TrafficSensorsRulesTest {

	/** FHWA class 9, first spacing: inner band 3.00-3.90 m, outer band 2.90-4.00 m. */
	@Test
	void aSpacingScoresOneInsideTheInnerBandFallingToZeroAtTheOuterEdges() {
		VehiclePatternFinderAlgorithm.VehiclePattern pattern = new VehiclePatternFinderAlgorithm().new VehiclePattern(1);
		// Centre 3.45 with 0.45 either side gives the inner band 3.00 to 3.90, and a further 0.10
		// gives the outer band 2.90 to 4.00.
		pattern.setSpacing(0, 3.45, 0.45, 0.10);
		VehiclePatternFinderAlgorithm.AxleSpaceTolerance first = pattern.spacings[0];
		assertEquals(1.0, first.getScore(3.45), 1e-9);
		// 2.95 lies halfway from the outer edge 2.90 to the inner edge 3.00, so the score falls
		// linearly to 0.5.
		assertEquals(0.5, first.getScore(2.95), 1e-9);
		// 3.925 lies a quarter of the way from 3.90 out to 4.00, so it keeps 0.75.
		assertEquals(0.75, first.getScore(3.925), 1e-9);
		assertEquals(0.0, first.getScore(4.01), 1e-9);
	}

	/** Shifting 20 detections left from the second drops the first and moves just the detections there are. */
	@Test
	void aLeftShiftOfAFullRegistryMovesOnlyItsDetections() {
		AxleDetectionRegistry registry = new AxleDetectionRegistry(new TwoDetectorAlgorithmOptions(), veh -> { });
		registry.clearRegistry(null);
		for (int i = 0; i < AxleDetectionRegistry.MAX_AXLES; i++)
			registry.pairs[i].detections[0].loggerTime = 1000 + i;
		registry.lastDetection[0] = AxleDetectionRegistry.MAX_AXLES - 1;

		registry.shiftDetections(0, 1, -1);

		assertEquals(AxleDetectionRegistry.MAX_AXLES - 2, registry.lastDetection[0]);
		assertEquals(1001, registry.pairs[0].detections[0].loggerTime);
		assertEquals(1002, registry.pairs[1].detections[0].loggerTime);
		assertEquals(1019, registry.pairs[18].detections[0].loggerTime);
		// The last slot, whose detection moved down, is left unused, and the count of detections
		// drops by one.
		assertFalse(registry.pairs[19].detections[0].isUsed());
		// A shift is not counted as a registry reset.
		assertEquals(0, registry.statistics.numberOfRegistryResets);
	}
}
