/*
 * Holds a station's identity, place and logging positions. The constructor makes the default
 * positions, lane n on channel n, and addPosition appends further positions after them.
 * getLoggingPositions hands out the list itself, so callers see and can change the station's
 * positions.
 */
package com.wellalin.traffic.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A traffic monitoring station: its client id (the id the polling system and WIMShot know it
 * by), its place and its logging positions. The city is the station's primary region.
 */
public class TrafficMonitoringStation {

	private int id;
	private String clientID;
	private String description;
	private String road;
	private String city;
	private String postedRouteNumber;
	private int roadClass;
	private int methodOfTrafficVolumeCounting;
	private double lat;
	private double lng;
	private final List<LoggingPosition> positions = new ArrayList<LoggingPosition>();

	/**
	 * A station with one logging position per lane: lane n on channel n, n from 1.
	 */
	public TrafficMonitoringStation(int numberOfLanes) {
		// A count of zero or less makes no positions; each default position has id 0 and direction
		// codes 0.
		for (int lane = 1; lane <= numberOfLanes; lane++) {
			positions.add(new LoggingPosition(0, lane, lane, 0, 0));
		}
	}

	/**
	 * Nothing checks the existing positions, so a channel already used by a default position can
	 * be added again.
	 */
	public LoggingPosition addPosition(int transmetricId, int channelId, int laneId, int dirFrom, int dirTo) {
		LoggingPosition result = new LoggingPosition(transmetricId, channelId, laneId, dirFrom, dirTo);
		positions.add(result);
		return result;
	}

	public List<LoggingPosition> getLoggingPositions() {
		// The live list, not a copy.
		return positions;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRoad() {
		return road;
	}

	public void setRoad(String road) {
		this.road = road;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPrimaryRegionName() {
		// The city given to setCity, such as the city element of the station file; null when it
		// was never set.
		return city;
	}

	public void setPostedRouteNumber(String postedRouteNumber) {
		this.postedRouteNumber = postedRouteNumber;
	}

	public void setRoadClass(int roadClass) {
		this.roadClass = roadClass;
	}

	public void setMethodOfTrafficVolumeCounting(int method) {
		this.methodOfTrafficVolumeCounting = method;
	}

	public void setLatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}
}
