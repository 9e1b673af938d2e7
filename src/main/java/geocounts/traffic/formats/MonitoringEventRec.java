/*
 * Monitoring events are observations made only through createNoTZ, which keeps the time unchanged.
 * The type and the station flag are set afterwards, and text is left for the caller to fill.
 */
package geocounts.traffic.formats;

/** An event of the station or of its equipment (battery reading, diagnostic flag, session start). */
public class MonitoringEventRec extends ObservationRec {
	private MonitoringEventType eventType;
	/**
	 * False from construction until setAsStation. Nothing clears it, so an event stays a station
	 * event once set.
	 */
	private boolean station;
	public String text;

	private MonitoringEventRec(long time) {
		super(time);
	}

	/** An equipment event at the time given as is (ms, UTC): no time zone is applied. */
	public static MonitoringEventRec createNoTZ(long time) {
		return new MonitoringEventRec(time);
	}

	public void setEventType(MonitoringEventType value) {
		this.eventType = value;
	}

	/** The type, or null for an untyped event. */
	public MonitoringEventType getEventType() {
		return eventType;
	}

	/** Makes this an event of the station rather than of its equipment. */
	public void setAsStation() {
		this.station = true;
	}

	public boolean isStation() {
		return station;
	}
}
