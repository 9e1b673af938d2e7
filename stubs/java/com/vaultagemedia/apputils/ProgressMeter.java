/*
 * Stand-in for the com.vaultagemedia.apputils library, which no registry serves: the listener
 * that long operations report to.
 */
package com.vaultagemedia.apputils;

public interface ProgressMeter {

	/** A step starts. */
	void action(String action);

	void error(String message, Exception ex);

	/** Bytes (or items) done so far. */
	void progress(long amount);
}
