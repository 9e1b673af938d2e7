/*
 * Builds the querystation request from its two public fields and hands it to the shared
 * connection, returning the GeoJSON reply text.
 */
package com.wellalin.traffic.connectorapi.client.qry;

import com.wellalin.traffic.connectorapi.client.WellalinConnection;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks the service for one station: <code>actionid=querystation</code>, fields <code>stationid</code>
 * and <code>locations</code> (true or false). The answer is the station as a GeoJSON feature: a Point
 * geometry [lng, lat] and its properties, with the array <code>locations</code> (its lanes) when asked
 * for.
 */
public class QueryStation {

	/**
	 * Sent unchanged as the stationid field; it must be set before get.
	 */
	public String stationID;

	/** Whether the answer lists the station's locations. */
	public boolean addLocations;

	private final WellalinConnection conn;

	public QueryStation(WellalinConnection conn) {
		this.conn = conn;
	}

	/** @return the GeoJSON text of the station */
	public String get() throws IOException {
		// Insertion order keeps stationid ahead of locations in the query string.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("stationid", stationID);
		// Encoded as the literal text true or false.
		fields.put("locations", Boolean.toString(addLocations));
		return conn.query("querystation", fields);
	}
}
