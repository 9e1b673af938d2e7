/*
 * Keeps stations in the order they were added and looks them up by client id.
 */
package com.wellalin.traffic.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The stations read from a station XML file (see {@link SiteXMLParser}).
 */
public class StationList {

	private final List<TrafficMonitoringStation> stations = new ArrayList<TrafficMonitoringStation>();

	/**
	 * Package-private, so only classes of this package, such as SiteXMLParser, fill the list.
	 */
	void add(TrafficMonitoringStation station) {
		stations.add(station);
	}

	/** The first station with that client id, or null. */
	public TrafficMonitoringStation getSiteFromClientId(String clientId) {
		for (TrafficMonitoringStation station : stations) {
			// clientId must not be null. A station without a client id never matches, and when
			// client ids repeat, the first station added wins.
			if (clientId.equals(station.getClientID())) {
				return station;
			}
		}
		return null;
	}
}
