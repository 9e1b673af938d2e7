/*
 * Stand-in for the com.deus.wim.viper.decoder2 library, which no registry serves: one vehicle of
 * a Viper binary (version 2) file, as the sensors timed it.
 */
package com.deus.wim.viper.decoder2;

import com.deus.wim.viper.ViperVehicleRecord;

import java.util.List;

public class LaneVBV {
	public long offsetMillis;
	public int lane;
	/** Time from the lane's first sensor to its second, microseconds. */
	public long sensorMicros;
	/** Axle weights in units of 10 kg. */
	public int[] axleWeights;
	/** Times between consecutive axles at the first sensor, microseconds. */
	public long[] axleGapMicros;

	/**
	 * The vehicle in engineering units: speed from the lane's sensor spacing and the time between
	 * the sensors, axle spacings from the speed and the axle gaps, weights in kg.
	 */
	public ViperVehicleRecord toViper1Vehicle(ViperBinary2Header header, List<LaneSettings> laneSettings) throws Exception {
		LaneSettings settings = null;
		for (LaneSettings s : laneSettings) {
			if (s.lane == lane) {
				settings = s;
			}
		}
		if (settings == null || sensorMicros == 0) {
			throw new Exception("No speed for a vehicle of lane " + lane + " at " + offsetMillis + " ms");
		}
		ViperVehicleRecord result = new ViperVehicleRecord();
		result.time = header.startTime + offsetMillis;
		result.lane = lane;
		result.direction = settings.direction;
		double metresPerSecond = settings.sensorSpacingMm * 1000.0 / sensorMicros;
		result.speedKmh = metresPerSecond * 3.6;
		result.axleWeightsKg = new int[axleWeights.length];
		for (int i = 0; i < axleWeights.length; i++) {
			result.axleWeightsKg[i] = axleWeights[i] * 10;
		}
		result.axleSpacingsM = new double[axleGapMicros.length];
		for (int i = 0; i < axleGapMicros.length; i++) {
			result.axleSpacingsM[i] = metresPerSecond * axleGapMicros[i] / 1e6;
		}
		return result;
	}
}
