/*
 * Stand-in for the com.deus.wim.viper.decoder2 library, which no registry serves: one decoded
 * Viper binary (version 2) file.
 */
package com.deus.wim.viper.decoder2;

import java.util.ArrayList;
import java.util.List;

public class ViperBinary2FileData {
	public final ViperBinary2Header header = new ViperBinary2Header();
	public final List<LaneSettings> laneSettings = new ArrayList<LaneSettings>();
	/** The vehicles in the file's order. */
	public final List<LaneVBV> laneVehicles = new ArrayList<LaneVBV>();
}
