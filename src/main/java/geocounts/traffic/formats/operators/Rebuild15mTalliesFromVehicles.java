/*
 * Builds tallies from a file's vehicle records: rebuild resets the header's tally settings and the
 * tallies, groups the time-sorted vehicles by channel, then steps one period at a time from the
 * first vehicle's period to the last's, passing each channel's slice to fill. A per-channel cursor
 * carries over between periods, so each vehicle lands in exactly one tally.
 */
package geocounts.traffic.formats.operators;

import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TimedObjectComparator;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Replaces the tallies of a file with 15-minute tallies (T.TD m15) counted from its vehicles. Every
 * channel of the station and of the vehicles gets a tally for each period from the first vehicle's
 * to the last vehicle's, empty periods included. A tally carries the T.TF values (motorized when
 * T.TF names none) and, when T.TL or T.TS has edges, the vehicles per length or speed bin.
 */
public class Rebuild15mTalliesFromVehicles {
	public final Options options = new Options();

	public static class Options {
		/** if true the tallies of the last period, which the data ends inside, are left out */
		public boolean trimLastTally;
	}

	public void operate(RawTrafficData data) {
		rebuild(data, TallyDurationEnum.m15, options.trimLastTally);
	}

	/** Replaces the tallies with tallies of the duration td, see the class comment. */
	static void rebuild(RawTrafficData data, TallyDurationEnum td, boolean trimLastTally) {
		RawTrafficDataHeader.TallyRecordDef T = data.header.T;
		T.TD = td;
		// Ensures each tally still carries a count; this header change stays even when there are
		// no vehicles.
		if (T.TF.getFields().isEmpty()) T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		data.tallies().clear();
		// With no vehicles the file ends up with no tallies at all, not empty ones for the
		// station's channels.
		if (data.observations().isEmpty()) return;

		// vehicles by channel, in time order; the station's channels are counted even when empty
		Map<Integer, List<VehicleRec>> byChannel = new TreeMap<>();
		for (ChannelData ch : data.header.S.getAllChannels()) {
			byChannel.put(ch.getChannelID(), new ArrayList<>());
		}
		List<VehicleRec> vehicles = new ArrayList<>(data.observations());
		// The per-channel scan below needs ascending time; each channel's list keeps this order
		// because vehicles are appended after sorting.
		vehicles.sort(new TimedObjectComparator());
		for (VehicleRec veh : vehicles) {
			// A vehicle on a channel the station does not list still gets tallies of its own.
			byChannel.computeIfAbsent(veh.channelID, k -> new ArrayList<>()).add(veh);
		}

		long periodMs = td.minutes * 60000L;
		// first and last are period starts, so stepping by periodMs from first reaches last
		// exactly; with trimLastTally and a single period, last falls below first and nothing is
		// made.
		long first = td.trim(vehicles.get(0).getTime()).getTimeInMillis();
		long last = td.trim(vehicles.get(vehicles.size() - 1).getTime()).getTimeInMillis();
		if (trimLastTally) last -= periodMs;

		Map<Integer, Integer> next = new TreeMap<>(); // per channel: index of the first vehicle not yet tallied
		for (long start = first; start <= last; start += periodMs) {
			// floorMod keeps the hour start right for times before 1970 too; e.g. 10:45 gives
			// 10:00.
			long hour = start - Math.floorMod(start, RawFmtUtils.MSEC_IN_HOUR);
			for (Map.Entry<Integer, List<VehicleRec>> e : byChannel.entrySet()) {
				List<VehicleRec> list = e.getValue();
				int from = next.getOrDefault(e.getKey(), 0);
				int to = from;
				while (to < list.size() && list.get(to).getTime() < start + periodMs) to++;
				next.put(e.getKey(), to);

				// e.g. a 10:45 start with m15 passes index 45/15 = 3 within the hour starting
				// 10:00.
				VehicleTallyRec tally = T.create(e.getKey(), (int) ((start - hour) / periodMs), hour);
				fill(tally, T, list, from, to, periodMs);
				data.addTally(tally);
			}
		}
	}

	/** Fills the tally from the vehicles from..to-1 of the channel's list; a vehicle before from is the one in front. */
	private static void fill(VehicleTallyRec tally, RawTrafficDataHeader.TallyRecordDef T, List<VehicleRec> list, int from, int to, long periodMs) {
		int n = to - from;
		double[] speeds = new double[n];
		double sumSpeed = 0, occupiedSeconds = 0, sumHeadway = 0, sumGap = 0;
		int headways = 0;
		for (int i = from; i < to; i++) {
			VehicleRec veh = list.get(i);
			speeds[i - from] = veh.speedKph;
			sumSpeed += veh.speedKph;
			occupiedSeconds += occupiedSeconds(veh);
			// The period's first vehicle takes its headway from one in an earlier period; only a
			// channel's very first vehicle has none.
			if (i > 0) {
				VehicleRec ahead = list.get(i - 1);
				double headway = (veh.getTime() - ahead.getTime()) / 1000.0;
				sumHeadway += headway;
				sumGap += headway - occupiedSeconds(ahead);
				headways++;
			}
		}
		double mean = n == 0 ? 0 : sumSpeed / n;
		double sumSquares = 0;
		for (double speed : speeds) {
			sumSquares += (speed - mean) * (speed - mean);
		}
		Arrays.sort(speeds);

		for (TrafficMonitoringTallyFieldNamespace field : T.TF.getFields()) {
			Double value = switch (field) {
				// Only motorized and occupancy are set for an empty period, both 0.
				case motorized -> (double) n;
				// e.g. 9 s occupied in 900000 ms gives 100 * 9000 / 900000 = 1 percent.
				case occupancy -> 100 * occupiedSeconds * 1000 / periodMs;
				case speeda -> n == 0 ? null : mean;
				// Population form, divided by n.
				case speeds -> n == 0 ? null : Math.sqrt(sumSquares / n);
				// nearest rank: the lowest speed that 85% of the vehicles do not exceed
				case speedpct85 -> n == 0 ? null : speeds[(int) Math.ceil(0.85 * n) - 1];
				case gap -> headways == 0 ? null : sumGap / headways;
				case headway -> headways == 0 ? null : sumHeadway / headways;
			};
			if (value != null) tally.values.put(field, value);
		}
		if (T.TL.edges != null) {
			tally.countsLength = new int[T.TL.edges.length];
			for (int i = from; i < to; i++) {
				tally.countsLength[bin(T.TL.edges, list.get(i).lengthMeters)]++;
			}
		}
		if (T.TS.edges != null) {
			tally.countsSpeed = new int[T.TS.edges.length];
			for (int i = from; i < to; i++) {
				tally.countsSpeed[bin(T.TS.edges, list.get(i).speedKph)]++;
			}
		}
	}

	/** Seconds the vehicle takes to pass a point; 0 without a speed. */
	private static double occupiedSeconds(VehicleRec veh) {
		// e.g. 4.5 m at 90 km/h, which is 25 m/s, takes 0.18 s.
		return veh.speedKph > 0 ? veh.lengthMeters / (veh.speedKph / 3.6) : 0;
	}

	/** The first bin whose upper edge is above the value; the last bin takes all above it. */
	private static int bin(double[] edges, double value) {
		// The last edge is never compared: edges {5, 10, 20} put 3 in bin 0, 7 in bin 1, and both
		// 15 and 25 in bin 2.
		for (int i = 0; i < edges.length - 1; i++) {
			if (value < edges[i]) return i;
		}
		return edges.length - 1;
	}
}
