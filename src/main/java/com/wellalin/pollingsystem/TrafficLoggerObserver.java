/*
 * Callbacks keyed by logger entry: init may throw, while action, error and other report outcomes.
 */
package com.wellalin.pollingsystem;

public interface TrafficLoggerObserver {
    public void init(String loggerEntry) throws Exception;

    public void action(String loggerEntry, Object logger);

    public void error(String loggerEntry, Throwable ex);

    public void other(String msg);
}
