package com.wellalin.trafficsensors;

/**
 * Holds the leading (0) and trailing (1) detection of one axle. Neighbouring axles are read
 * through registry.pairs indexed by axleId.
 */
public class AxleDetectionPairEntry {
	private final AxleDetectionRegistry registry;
	public final AxleDetection[] detections;
    private int axleId;
	
	public AxleDetectionPairEntry(AxleDetectionRegistry r, int axleId) {
		registry = r;
		this.axleId = axleId;
		detections = new AxleDetection[2];
		for (int detId = 0; detId < detections.length; detId++) {        	
			detections[detId] = new AxleDetection(detId, axleId);
		}
	}
	
	/** @return Time needed for an axle to cross the two detectors in msec.*/
	public long getTimeToCrossDetectorsMSec() {
		// Positive when detector 0 fired first.
		return detections[1].getInterDetectionTime(detections[0]);
	}
	
	/** Returns: interval of time in msec between detection of current 
	 * axleId and axleId - 1.
	 */
	public long getInterAxleTimeMS(int detId) {
		if (axleId == 0)
			return 0;
		return registry.pairs[axleId].detections[detId].getInterDetectionTime(registry.pairs[axleId - 1].detections[detId]);
	}
	
	public double getAxleSpeedMS() {
		long timeToCrossMSec = getTimeToCrossDetectorsMSec();
		if (timeToCrossMSec == 0)
			return 0.0;
		// Zero crossing time returns 0 instead of dividing by zero. Example: 1.5 m crossed in 100
		// ms gives 15 m/s.
		return registry.options.laneLayout.separationMeters / timeToCrossMSec * 1000;
	}

	/** @return Distance in meters which gets occluded by the axle ahead progressing
	 * at the assumed constant speed. For axleId 0 the distance is 0.<br>
	 * NOTE: for accelerating vehicles this would not be accurate.*/
	public double getAxleDistanceAheadMeters(int detId) {
		if (axleId == 0)
			return 0.0;
		// The previous axle's speed times the time gap on the same detector, e.g. 15 m/s * 200 ms
		// = 3.0 m.
		return registry.pairs[axleId - 1].getAxleSpeedMS() * getInterAxleTimeMS(detId) / 1000.0;
	}
	
	/** @return Acceleration of axle in meters per second squared.*/
	public double getAxleAccelerationMSS() {
		if (axleId == 0)
			return 0.0;
		// Uses the time gap on the leading detector. Example: a speed change of 1 m/s over 500 ms
		// gives 2 m/s².
		long timeDiffOnLead = detections[0].getInterDetectionTime(registry.pairs[axleId - 1].detections[0]);
		double speedDiff = getAxleSpeedMS() - registry.pairs[axleId - 1].getAxleSpeedMS();
		if (timeDiffOnLead == 0)
			return 0.0;
		return speedDiff / timeDiffOnLead * 1000.0;
	}

	/** @return Best axle weight in kg based on averaging both weight readings.*/
	public double getAdjustedAxleWeightKg() {
		// With no actual reading the result is 0; with one actual reading, only that detector's
		// calibration is used.
		if (!detections[0].actual && !detections[1].actual)
			return 0.0;
		
		StationLayout.LaneDetectorLayout laneLayout = registry.options.laneLayout;
		if (!detections[0].actual)
			return laneLayout.trailingCalibration.convertReadingToWeightKg(detections[1]);
		if (!detections[1].actual)
			return laneLayout.leadingCalibration.convertReadingToWeightKg(detections[0]);

		// Accuracy-weighted mean. Accuracies 2 and 1 with weights 1000 and 1300 give (2000 + 1300)
		// / 3 = 1100 kg.
		double adjustedWeight0 = laneLayout.leadingCalibration.acccuracy 
				*
				laneLayout.leadingCalibration.convertReadingToWeightKg(detections[0]);
		double adjustedWeight1 = laneLayout.trailingCalibration.acccuracy
				*
				laneLayout.trailingCalibration.convertReadingToWeightKg(detections[1]);
		
		return (adjustedWeight0 + adjustedWeight1) / (laneLayout.leadingCalibration.acccuracy + laneLayout.trailingCalibration.acccuracy);
	}
}
