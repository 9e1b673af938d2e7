/*
 * Callback through which TOPSLogFileReader.read hands each decoded entry to its caller.
 */
package com.caldelio.tops;

/**
 * Receives each entry a TOPSLogFileReader reads, in file order. Returning false stops the read.
 */
public interface TOPSLogFileReaderAdapter {
	boolean receive(TOPSLogEntry entry);
}
