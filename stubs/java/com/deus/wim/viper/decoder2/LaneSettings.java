/*
 * Stand-in for the com.deus.wim.viper.decoder2 library, which no registry serves: the settings of
 * one lane of a Viper site.
 */
package com.deus.wim.viper.decoder2;

public class LaneSettings {
	public final int lane;
	public final char direction;
	/** Distance between the lane's two sensors, mm. */
	public final int sensorSpacingMm;

	public LaneSettings(int lane, char direction, int sensorSpacingMm) {
		this.lane = lane;
		this.direction = direction;
		this.sensorSpacingMm = sensorSpacingMm;
	}
}
