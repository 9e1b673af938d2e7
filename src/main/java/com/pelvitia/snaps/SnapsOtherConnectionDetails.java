/*
 * Parses a '|'-separated string holding the AYT wait time, aggregation minutes, socket timeout in
 * milliseconds and an error-log flag. Parsing stops at the first bad or missing field, which keeps
 * the defaults for that field and every later one.
 */
package com.pelvitia.snaps;

import com.vaultagemedia.io.StringTool;

public class SnapsOtherConnectionDetails {
	public SnapsOtherConnectionDetails(String value) {
		try {
			final String[] values = StringTool.split(value, '|');
			AYT_WaitTime = Long.parseLong(values[0]);

			aggregationMinutes = Integer.parseInt(values[1]);
			soTimeoutMSecs = Integer.parseInt(values[2]);
			shouldLogErrors = Boolean.parseBoolean(values[3]);
		} catch(Exception ex) {
		}
	}
	public String toString() {
		return AYT_WaitTime + "|" + aggregationMinutes + "|" + soTimeoutMSecs;
	}
	public int aggregationMinutes = 0;
	public boolean shouldAggregate() {
		return aggregationMinutes > 0;
	}
	public boolean shouldLogErrors = true;
	public long AYT_WaitTime = 10000;
	public int soTimeoutMSecs = 30 * 60 * 1000;
}
