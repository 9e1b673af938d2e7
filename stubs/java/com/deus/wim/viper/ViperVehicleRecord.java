/*
 * Stand-in for the com.deus.wim.viper library, which no registry serves: one vehicle of a Viper
 * version 1 (text) file.
 */
package com.deus.wim.viper;

public class ViperVehicleRecord {
	/** ms since 1970 (UTC) */
	public long time;
	public int lane;
	public char direction;
	public double speedKmh;
	public int[] axleWeightsKg;
	/** From each axle to the next, m. */
	public double[] axleSpacingsM;
}
