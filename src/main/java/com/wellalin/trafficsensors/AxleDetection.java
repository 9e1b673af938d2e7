package com.wellalin.trafficsensors;

public class AxleDetection  implements Comparable<AxleDetection> {
	/**
	 * Shared by all instances; ids rise from 1 in construction order.
	 */
	private static long EVENT_ID = 1;
	private long eventId = EVENT_ID++;
	public final int detectorId;
	public long getEventId() { return eventId;}
		
	public int getOtherDetectorId() {
		// Assumes exactly two detectors; any id other than 0 maps to 0.
		return detectorId == 0 ? 1 : 0;
	}
	
	public final int axleId;
	public boolean actual;
	/**
	 * -99999 marks an unused detection; setNotUsed and isUsed rely on the same value.
	 */
	public long loggerTime = -99999;
	public int weightReading;
	public long receivedTime;
	public transient int laneId;
	
	public AxleDetection(int detectorId, int axleId) {
		this.detectorId = detectorId;
		this.axleId = axleId;
	}
	
	/** Returns elapsed time in milliseconds between this detection and a given detection. 
	 * Positive values mean detection occured after the given detection,
	 * negative - occured before it.*/
	public long getInterDetectionTime(AxleDetection other) {
		return loggerTime - other.loggerTime;
	}
	
	/** Returns inter detection distance in meters.
	 * @param speedMPS - estimated axle speed in meters per second.*/
	public double getInterDetectionDistanceM(AxleDetection other, double speedMPS) {
		return getInterDetectionTime(other) * speedMPS / 1000.0;
	}

	/** Copies data from a given AxleDetection instance into this instance.
	 * Should be used only on actual detection readings.*/
	public void copyFrom(AxleDetection source) {
		// Copies the event id, but detectorId, axleId and laneId stay as they are.
		eventId = source.eventId;
		actual = source.actual;
		loggerTime = source.loggerTime;
		weightReading = source.weightReading;
		receivedTime = source.receivedTime;
	}
	
	public void setNotUsed() { loggerTime = -99999;}
	public boolean isUsed() {return loggerTime != -99999;}

	@Override
	public int compareTo(AxleDetection o) {
		// Orders by logger time, with ties broken by detector id.
		long timeDiff = loggerTime - o.loggerTime;
		if (timeDiff == 0)
			return detectorId - o.detectorId;
		return Long.compare(loggerTime, o.loggerTime);
	}
}
