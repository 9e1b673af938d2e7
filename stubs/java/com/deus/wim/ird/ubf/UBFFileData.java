/*
 * Stand-in for the com.deus.wim.ird library, which no registry serves: a Diamond counter's UBF
 * binary file, decoded by IRDTCCBinaryReader (which gives its layout).
 */
package com.deus.wim.ird.ubf;

import java.util.ArrayList;
import java.util.List;

/** A decoded UBF file: its setup header and the sensor activations it recorded. */
public class UBFFileData {
	public final UBFSetup ubfSetup = new UBFSetup();
	/** in the order of the file */
	public final List<SensorActivation> sensorActivations = new ArrayList<>();

	/** The station (site) ID the counter was started with, trimmed. */
	public String getStationID() {
		return ubfSetup.header.stationID;
	}

	public static class UBFSetup {
		public final Header header = new Header();
	}

	public static class Header {
		/** start and stop of the recording, ms (UTC) */
		public long fromDate;
		public long toDate;
		public int numberOfInputs;
		public String stationID;
		public final ExpandedSiteInfo expandedSiteInfo = new ExpandedSiteInfo();
	}

	/** The counter and the texts it was started with, trimmed. */
	public static class ExpandedSiteInfo {
		public String serialNumberOfCounter;
		public String infoLine1;
		public String infoLine2;
		public String userId;
	}

	/** One activation of a sensor input: a vehicle detected. */
	public static class SensorActivation {
		/** ms (UTC) */
		public final long time;
		/** the input, from 0 */
		public final int input;

		public SensorActivation(long time, int input) {
			this.time = time;
			this.input = input;
		}
	}
}
