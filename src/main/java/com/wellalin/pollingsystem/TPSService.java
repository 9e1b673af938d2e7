/*
 * Holds the polling-system configuration given at construction and returns it unchanged.
 */
package com.wellalin.pollingsystem;

public class TPSService {

	private TrafficLoggerPollingSystemConfig config;

	public TPSService(TrafficLoggerPollingSystemConfig config) {
		this.config=config;	
	}
	
	public TrafficLoggerPollingSystemConfig getConfiguration() {
		return this.config;
	}

}
