/*
 * Stand-in for the com.deus.wim.fhwa library, which no registry serves: one hourly vehicle
 * classification record of the FHWA Traffic Monitoring Guide (station, lane, hour, class counts),
 * with the members the project calls.
 */
package com.deus.wim.fhwa;

public class FHWAC4Rec {

	/** The classes a record holds: the FHWA scheme's 13, and 14 and 15 that the format allows. */
	public static final int MAX_CLASSES = 15;

	String stationId = "";
	int lane;
	int year, month, day, hour;
	final int[] classCount = new int[MAX_CLASSES + 1];

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	/** The month is zero-based, as Calendar.MONTH gives it; the hour is the one the counts begin in. */
	public void setDate(int year, int month, int day, int hour) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
	}

	public void setLane(int lane) {
		this.lane = lane;
	}

	/** Classes are numbered from 1. */
	public void setClassCount(int vehicleClass, int count) {
		classCount[vehicleClass] = count;
	}
}
