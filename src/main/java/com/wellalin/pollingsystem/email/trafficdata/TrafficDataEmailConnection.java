/*
 * Declares a subclass of TrafficLoggerEmailConnection that adds no members.
 */
package com.wellalin.pollingsystem.email.trafficdata;

import com.wellalin.pollingsystem.TrafficLoggerEmailConnection;

public class TrafficDataEmailConnection extends TrafficLoggerEmailConnection
{
}
