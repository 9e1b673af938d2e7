package com.welrivex.hestia;

import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.wimshot.ConnectionDetails;

/**
 * As the implementation concerns connecting to very similar data sources
 * this interface allows for both a "hestia" serial data feed, and the
 * more normal TCPIP socket based data feed via the HestiaLogger class.
 */
public interface IHestiaLogger {
	/**
	 * Implementations hand each decoded vehicle to filter; true selects metric units.
	 */
	public abstract void connect(ConnectionDetails conn, VehicleFilter filter, boolean useMetricOrUSCustomary) throws Exception;
	public abstract void close() throws Exception;
}
