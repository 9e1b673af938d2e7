/*
 * Holds one channel's tally for one period: its start time, field values keyed by the tally field
 * enum, and per-bin vehicle counts that grow on demand.
 */
package geocounts.traffic.formats;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * The counts of one channel over one tally period (header T.TD) starting at time. Created by the
 * header's T.create(..).
 */
public class VehicleTallyRec {
	public int channelID;
	/** start of the period, ms (UTC) */
	public long time;
	/** the values of the header's T.TF fields, metric */
	public final Map<TrafficMonitoringTallyFieldNamespace, Double> values = new EnumMap<>(TrafficMonitoringTallyFieldNamespace.class);
	/** vehicles per length bin (header T.TL) */
	public int[] countsLength = new int[0];
	/** vehicles per speed bin (header T.TS) */
	public int[] countsSpeed = new int[0];

	/**
	 * Package-private, so code outside this package can only get a tally from a factory inside it.
	 */
	VehicleTallyRec(int channelID, long time) {
		this.channelID = channelID;
		this.time = time;
	}

	/** Adds count vehicles to the length bin. */
	public void addVehLength(int bin, int count) {
		// Grows the array to bin + 1, keeping earlier counts and zero-filling the new bins; e.g.
		// length 2 and bin 4 give length 5. A negative bin throws.
		if (bin >= countsLength.length) countsLength = Arrays.copyOf(countsLength, bin + 1);
		countsLength[bin] += count;
	}
}
