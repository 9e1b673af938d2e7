/*
 * Stand-in for the com.deus.wim.hitrac library, which no registry serves: the chassis of a
 * vehicle, its code and its height profile (two values at each of front, middle and rear).
 */
package com.deus.wim.hitrac;

public class HiTracVehicleChassisData {

	public enum Position {
		Front, Middle, Rear
	}

	public int Code;
	private final int[][] profile = new int[Position.values().length][2];

	/** Sets the first (first=true) or second value of the profile at pos. */
	public void set(Position pos, boolean first, int value) {
		profile[pos.ordinal()][first ? 0 : 1] = value;
	}
}
