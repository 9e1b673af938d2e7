/*
 * Declares an observer that is set up with an events log filename and then receives action events
 * with a reference, errors with their Throwable, and free-form messages.
 */
package com.wellalin.pollingsystem;

public interface TrafficLoggerPollingSystemObserver {
	public void init(String eventsLogFilename) throws Exception;
	public void action(String event, Object ref);
	public void error(String event, Throwable error);
	public void other(String msg);
}
