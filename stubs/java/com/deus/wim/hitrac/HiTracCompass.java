/*
 * Stand-in for the com.deus.wim.hitrac library, which no registry serves: a lane's direction code
 * (the ordinal: 0 north, 1 east, 2 south, 3 west, in 90 degree steps) and its 8-point compass code
 * (1 east, 3 north, 5 west, 7 south).
 */
package com.deus.wim.hitrac;

public enum HiTracCompass {
	North(3), East(1), South(7), West(5);

	public final int compass8;

	HiTracCompass(int compass8) {
		this.compass8 = compass8;
	}
}
