package geocounts.traffic.formats;

/** Types of monitoring events. */
public enum MonitoringEventType {
	/** a quality or diagnostic flag raised by the equipment */
	qcflag,
	/** a battery reading */
	battery
}
