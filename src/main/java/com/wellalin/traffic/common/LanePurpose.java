/*
 * Maps the Traffic Server's lane purpose numbers to constants; getFromId searches the constants in
 * declaration order.
 */
package com.wellalin.traffic.common;

/**
 * What a monitored lane carries: the main road, a frontage road or a ramp. The Traffic Server
 * gives it as a number (its "purpose"): 0 main, 1 frontage, 2 ramp.
 */
public enum LanePurpose {
	main(0),
	frontage(1),
	ramp(2);

	private final int id;

	LanePurpose(int id) {
		this.id = id;
	}

	/** The purpose with that number, or null for an unknown number. */
	public static LanePurpose getFromId(int id) {
		// Any number other than 0, 1 or 2 gives null, so callers must check the result.
		for (LanePurpose p : values()) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}
}
