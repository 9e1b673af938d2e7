/*
 * Filters vehicles, tallies and monitoring events by one half-open time window and records that
 * window in the header.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.RawTrafficData;

/**
 * Trims a file to the period [from, to): vehicles, tallies (by their start) and monitoring events
 * outside it are removed, and the station's start and stop (S.SR) become from and to.
 */
public class TrimFile {
	private final long from;
	private final long to;

	/** ms (UTC) */
	public TrimFile(long from, long to) {
		this.from = from;
		this.to = to;
	}

	public void operate(RawTrafficData data) {
		data.observations().removeIf(rec -> !inside(rec.getTime()));
		data.tallies().removeIf(rec -> !inside(rec.time));
		data.monitoringevents().removeIf(rec -> !inside(rec.getTime()));
		// Set unconditionally, whatever the records' own first and last times.
		data.header.S.SR.set(from, to);
	}

	private boolean inside(long time) {
		// Half-open: a record at exactly to is dropped, so adjacent trims share no record.
		return time >= from && time < to;
	}
}
