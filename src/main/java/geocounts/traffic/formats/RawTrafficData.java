/*
 * Holds one GC file in memory: the header plus three separate lists for vehicles, tallies and
 * monitoring events, filled by the add methods and read through the accessors. The accessors hand
 * out the live lists, so a caller's changes go straight into this object. Observations may be
 * added in any order. sortObservations orders them, and setStationStartStopFromObservations copies
 * their earliest and latest times into the header's S.SR.
 */
package geocounts.traffic.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a GC file: its header, the observations (vehicles), the tallies and the monitoring
 * events. Written and read by geocounts.formats.io.RawTrafficDataFileTXTEncoder/Decoder.
 */
public class RawTrafficData {
	public final RawTrafficDataHeader header = new RawTrafficDataHeader();
	private final List<VehicleRec> observations = new ArrayList<>();
	private final List<VehicleTallyRec> tallies = new ArrayList<>();
	private final List<MonitoringEventRec> monitoringEvents = new ArrayList<>();

	public void addObservation(VehicleRec rec) {
		observations.add(rec);
	}

	public void addTally(VehicleTallyRec rec) {
		tallies.add(rec);
	}

	public void addMonitoringEvent(MonitoringEventRec rec) {
		monitoringEvents.add(rec);
	}

	/** The observations, in the order they were added (or sorted). */
	public List<VehicleRec> observations() {
		return observations;
	}

	public List<VehicleTallyRec> tallies() {
		return tallies;
	}

	public List<MonitoringEventRec> monitoringevents() {
		return monitoringEvents;
	}

	public int numberOfObservations() {
		return observations.size();
	}

	public void clearObservations() {
		observations.clear();
	}

	public void clearMonitoringEvents() {
		monitoringEvents.clear();
	}

	/** Clears the whole body: observations, tallies and monitoring events. */
	public void clearAllEvents() {
		observations.clear();
		tallies.clear();
		monitoringEvents.clear();
	}

	/** A new RawTrafficData with a copy of this header and an empty body. */
	public RawTrafficData copyFromHeader() {
		RawTrafficData result = new RawTrafficData();
		// copyFrom fills the new header's own objects, so later edits to one header do not change
		// the other.
		result.header.copyFrom(header);
		return result;
	}

	/** Sorts the observations by time; observations of the same time keep their order. */
	public void sortObservations() {
		observations.sort(new TimedObjectComparator());
	}

	/** The earliest and the latest observation, or null when there is none. */
	public ObservationRec[] getFirstAndLastObservation() {
		if (observations.isEmpty()) return null;
		VehicleRec first = observations.get(0);
		VehicleRec last = first;
		// This scans every observation rather than relying on sorted order. Because the first uses
		// < and the last uses >=, on ties the first is the earliest added and the last is the
		// latest added. For times 5, 3, 9, 3, 9, first is the record at index 1 and last is the
		// one at index 4.
		for (VehicleRec rec : observations) {
			if (rec.getTime() < first.getTime()) first = rec;
			if (rec.getTime() >= last.getTime()) last = rec;
		}
		return new ObservationRec[] {first, last};
	}

	/** Sets the station's start and stop (S.SR) to the times of the earliest and the latest observation; without observations nothing changes. */
	public void setStationStartStopFromObservations() {
		ObservationRec[] firstAndLast = getFirstAndLastObservation();
		if (firstAndLast != null) header.S.SR.set(firstAndLast[0].getTime(), firstAndLast[1].getTime());
	}
}
