/*
 * Rebuilds the tallies as hourly ones through Rebuild15mTalliesFromVehicles.rebuild, always
 * keeping the last period, which the data may end inside.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TallyDurationEnum;

/**
 * Replaces the tallies of a file with hourly tallies (T.TD m60) counted from its vehicles, the same
 * way as Rebuild15mTalliesFromVehicles does for 15 minutes.
 */
public class RebuildHourlyTalliesFromVehicles {
	public void operate(RawTrafficData data) {
		Rebuild15mTalliesFromVehicles.rebuild(data, TallyDurationEnum.m60, false);
	}
}
