/*
 * Stand-in for the com.deus.wim.culway library (Culway CRD and DDL decoding), which no registry
 * serves: the site's calibration, the distance between the two axle detectors S1 and S2 in metres
 * and the axle mass that one strain count above the quiescent level stands for, in kg.
 */
package com.deus.wim.culway;

public class CulwayCalibrationFactors {
	private double detectorSpacing = 10.0;
	private double kgPerStrainCount = 10.0;

	public void setDetectorSpacing(double metres) {
		detectorSpacing = metres;
	}

	double getDetectorSpacing() {
		return detectorSpacing;
	}

	double getKgPerStrainCount() {
		return kgPerStrainCount;
	}

	/** Speed in km/h of an axle that took transitMs from detector S1 to S2. */
	double speedKph(double transitMs) {
		return detectorSpacing / (transitMs / 1000.0) * 3.6;
	}
}
