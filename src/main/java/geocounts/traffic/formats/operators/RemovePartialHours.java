/*
 * Groups the tallies by channel and hour, counts the distinct period starts in each group, and
 * drops every tally of a group that has fewer periods than an hour holds.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.VehicleTallyRec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Removes the tallies of every hour that a channel does not have all the T.TD periods of, e.g. the
 * 15-minute tallies of an hour that only has 3 of its 4 periods on that channel.
 */
public class RemovePartialHours {
	public void operate(RawTrafficData data) {
		TallyDurationEnum td = data.header.T.TD;
		if (td == TallyDurationEnum.off) return;
		// e.g. m15 gives 4 and m60 gives 1, so hourly tallies are never removed.
		int periodsPerHour = 60 / td.minutes;
		List<VehicleTallyRec> tallies = data.tallies();

		// periods found for each channel and hour
		Map<String, Set<Long>> periods = new HashMap<>();
		for (VehicleTallyRec tally : tallies) {
			// A set, so two tallies with the same start count as one period.
			periods.computeIfAbsent(key(tally), k -> new HashSet<>()).add(tally.time);
		}
		tallies.removeIf(tally -> periods.get(key(tally)).size() < periodsPerHour);
	}

	private static String key(VehicleTallyRec tally) {
		return tally.channelID + " " + Math.floorDiv(tally.time, RawFmtUtils.MSEC_IN_HOUR);
	}
}
