package com.wellalin.pollingsystem;

/**
 * A single list entry for the traffic logger
 */
public class TrafficLoggerPollingEmailEntry extends TrafficLoggerPollingEntry {
}
