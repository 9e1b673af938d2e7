/*
 * Holds the station part of a header. Each S record is a public final holder, and channels live in
 * a private map reached through addChannel, getChannel and getAllChannels. Maps keyed by channel
 * number are TreeMaps and iterate in ascending channel order, while the LinkedHashMaps inside them
 * keep entries in the order first put. copyFrom rebuilds every holder from another station, so the
 * two share no mutable collection.
 */
package geocounts.traffic.formats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The station of a GC file (header S): serial numbers (SN), start and stop (SR), labels (SL),
 * equipment records (SE), location (SG) and channels. Labels and records keyed by a channel
 * number do not need that channel to exist.
 */
public class RawTrafficDataStation {
	public final SerialNumbers SN = new SerialNumbers();
	public final StartStop SR = new StartStop();
	public final Labels SL = new Labels();
	public final Equipment SE = new Equipment();
	public final Location SG = new Location();
	/**
	 * Keyed by channel number; addChannel is the only way a channel is added.
	 */
	private final TreeMap<Integer, ChannelData> channels = new TreeMap<>();

	/** SN: the serial numbers of the station's equipment. */
	public static class SerialNumbers {
		public final List<String> serialNumbers = new ArrayList<>();

		public void add(String serialNumber) {
			serialNumbers.add(serialNumber);
		}

		/** The serial numbers, separated by a space. */
		@Override
		public String toString() {
			// Gives an empty string when there are no serial numbers.
			return String.join(" ", serialNumbers);
		}
	}

	/** SR: the time range the file covers, ms (UTC). A start of 0 means not set. */
	public static class StartStop {
		private long start;
		private long stop;

		public void set(long start, long stop) {
			this.start = start;
			this.stop = stop;
		}

		public void setStartTime(long value) {
			this.start = value;
		}

		public long getStartTime() {
			return start;
		}

		public long getStopTime() {
			return stop;
		}
	}

	/** SL: labels of the station and of its channels, and the station's IDs in other systems. */
	public static class Labels {
		/**
		 * Putting a field again replaces its value but keeps its first position.
		 */
		public final Map<StationLabelElementField, String> station = new LinkedHashMap<>();
		/** the station's ID by system name (e.g. "trafficserver") */
		public final Map<String, String> otherSystems = new LinkedHashMap<>();
		public final Map<Integer, Map<StationLabelElementField, String>> channels = new TreeMap<>();

		public void addStationLabel(StationLabelElementField field, String value) {
			station.put(field, value);
		}

		public void addOtherSystemStationLabel(String systemID, String value) {
			otherSystems.put(systemID, value);
		}

		/** The station's ID in that system, or null. */
		public String getOtherSystemStationLabel(String systemID) {
			return otherSystems.get(systemID);
		}

		public void addChannelLabel(int channelID, StationLabelElementField field, String value) {
			// The inner map is made on a channel's first label; no ChannelData is needed or
			// created.
			channels.computeIfAbsent(channelID, k -> new LinkedHashMap<>()).put(field, value);
		}
	}

	/**
	 * SE: equipment records of the station and of its channels, as text. The standard ones are
	 * keyed by the field enums, the others ("XX") by free names.
	 */
	public static class Equipment {
		public final Map<EquipmentStationElementField, String> station = new LinkedHashMap<>();
		public final Map<String, String> stationXX = new LinkedHashMap<>();
		public final Map<Integer, Map<EquipmentChannelElementField, String>> channels = new TreeMap<>();
		public final Map<Integer, Map<String, String>> channelsXX = new TreeMap<>();

		public void addStationRec(EquipmentStationElementField field, Object value) {
			// Values are stored as text through String.valueOf, so a number keeps its Java text
			// form and a null value becomes "null".
			station.put(field, String.valueOf(value));
		}

		public void addStationRecXX(String name, Object value) {
			stationXX.put(name, String.valueOf(value));
		}

		public void addChannelRec(EquipmentChannelElementField field, int channelID, Object value) {
			channels.computeIfAbsent(channelID, k -> new LinkedHashMap<>()).put(field, String.valueOf(value));
		}

		public void addChannelRecXX(String name, int channelID, Object value) {
			channelsXX.computeIfAbsent(channelID, k -> new LinkedHashMap<>()).put(name, String.valueOf(value));
		}

		/** The channel's record, or null. */
		public String getChannelRec(int channelID, EquipmentChannelElementField field) {
			Map<EquipmentChannelElementField, String> recs = channels.get(channelID);
			// Null both when the channel has no records and when it lacks that field.
			return recs == null ? null : recs.get(field);
		}
	}

	/** SG: where the station is. */
	public static class Location {
		private double[] latLng;

		/** latitude, longitude and, when given, height */
		public void setLatLng(double[] value) {
			// The array is cloned on the way in and on the way out, so callers never hold the
			// stored array.
			latLng = value.clone();
		}

		/** A copy of what setLatLng was given, or null when not set. */
		public double[] getLatLng() {
			return latLng == null ? null : latLng.clone();
		}
	}

	/** Adds the channel, or returns it when the station has it already. */
	public ChannelData addChannel(int channelID) {
		// computeIfAbsent calls the ChannelData constructor with the channel number only when the
		// number is new, so repeated calls return the same object.
		return channels.computeIfAbsent(channelID, ChannelData::new);
	}

	public boolean hasChannel(int channelID) {
		return channels.containsKey(channelID);
	}

	/** The channel, or null. */
	public ChannelData getChannel(int channelID) {
		return channels.get(channelID);
	}

	/** The channels, by number. */
	public List<ChannelData> getAllChannels() {
		// A new list, so changing it leaves the station as is, though the ChannelData objects in
		// it are the same ones.
		return new ArrayList<>(channels.values());
	}

	/** Makes this station a copy of the other; nothing is shared afterwards. */
	public void copyFrom(RawTrafficDataStation other) {
		SN.serialNumbers.clear();
		SN.serialNumbers.addAll(other.SN.serialNumbers);
		// The nested class's private fields are read directly, which Java allows inside the
		// enclosing class.
		SR.set(other.SR.start, other.SR.stop);
		SL.station.clear();
		SL.station.putAll(other.SL.station);
		SL.otherSystems.clear();
		SL.otherSystems.putAll(other.SL.otherSystems);
		// copyByChannel copies each inner map as well, so later changes to one station's channel
		// labels do not reach the other.
		copyByChannel(other.SL.channels, SL.channels);
		SE.station.clear();
		SE.station.putAll(other.SE.station);
		SE.stationXX.clear();
		SE.stationXX.putAll(other.SE.stationXX);
		copyByChannel(other.SE.channels, SE.channels);
		copyByChannel(other.SE.channelsXX, SE.channelsXX);
		// getLatLng returns a clone or null, so the array is not shared.
		SG.latLng = other.SG.getLatLng();
		channels.clear();
		for (ChannelData ch : other.channels.values()) {
			// Each channel is made afresh from its number, and only its to1 direction and lane are
			// carried over from the other station.
			ChannelData copy = addChannel(ch.getChannelID());
			copy.to1.setDir(ch.to1.getDir());
			copy.to1.lane = ch.to1.lane;
		}
	}

	private static <K> void copyByChannel(Map<Integer, Map<K, String>> from, Map<Integer, Map<K, String>> to) {
		// The target is cleared first, so channels missing from the source disappear.
		to.clear();
		for (Map.Entry<Integer, Map<K, String>> e : from.entrySet()) {
			to.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
		}
	}
}
