/*
 * Renders one vehicle as console text, rebuilt on every toString call from the vehicle last passed
 * to setVehicle and from the flags in options at that moment. The header line, the axle diagram
 * and the optional mass line go into one StringBuilder in that order, separated by the platform
 * line separator.
 */
package com.wellalin.traffic.common;

import java.util.Date;
import java.util.Locale;

/**
 * Draws a vehicle as text for a console: a line of its details, then its axles as 'o' joined by
 * one '-' a metre of spacing (at least one), then, with showWeight, the axle masses in tonnes.
 * For example:
 * <pre>
 * 2024-03-05 14:30:15.250 lane 1 id 42 class 9 92.5 km/h 17.80 m 32.10 t
 * o-----o-o------o-o
 * 5.20 7.90 7.70 5.60 5.70
 * </pre>
 */
public class VehicleTextGraphics {

	/**
	 * Final but mutable: callers flip its flags directly, and each toString reads them afresh.
	 */
	public final Options options = new Options();

	private Vehicle vehicle;

	public void setVehicle(Vehicle vehicle) {
		this.vehicle = vehicle;
	}

	/** The drawing of the vehicle; empty without one. */
	@Override
	public String toString() {
		if (vehicle == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// One Date feeds both the date and the time fields, so they always describe the same
		// instant.
		Date time = new Date(vehicle.getTime());
		if (options.showVehDate) {
			sb.append(TimeUtils.simpleDateFormat("yyyy-MM-dd").format(time)).append(' ');
		}
		if (options.showVehTime) {
			sb.append(TimeUtils.simpleDateFormat("HH:mm:ss.SSS").format(time)).append(' ');
		}
		sb.append("lane ").append(vehicle.getLane());
		sb.append(" id ").append(vehicle.getId());
		sb.append(" class ").append(vehicle.getVehicleClass());
		sb.append(String.format(Locale.ROOT, " %.1f km/h", vehicle.getSpeed()));
		if (options.showLength) {
			sb.append(String.format(Locale.ROOT, " %.2f m", vehicle.getLength()));
		}
		if (options.showWeight) {
			sb.append(String.format(Locale.ROOT, " %.2f t", vehicle.grossMass()));
		}
		sb.append(System.lineSeparator());
		for (int i = 0; i < vehicle.numberOfAxles(); i++) {
			if (i > 0) {
				// Spacing is the distance from the axle in front, rounded to whole metres: 4.6 m
				// draws 5 dashes and 0.3 m still draws 1, while the first axle gets none.
				long dashes = Math.max(1, Math.round(vehicle.getAxle(i).getSpacing()));
				for (long d = 0; d < dashes; d++) {
					sb.append('-');
				}
			}
			sb.append('o');
		}
		if (options.showWeight) {
			sb.append(System.lineSeparator());
			for (int i = 0; i < vehicle.numberOfAxles(); i++) {
				// A leading space only after the first value keeps a trailing space off the line,
				// e.g. 5.20 7.90.
				sb.append(String.format(Locale.ROOT, i > 0 ? " %.2f" : "%.2f", vehicle.getAxle(i).getMass()));
			}
		}
		return sb.toString();
	}

	/** What the drawing shows besides lane, id, class, speed and axles. */
	public static class Options {
		public boolean showVehDate = true;
		public boolean showVehTime = true;
		public boolean showWeight = true;
		public boolean showLength = true;

		public void setShowOptions(boolean showVehDate, boolean showVehTime, boolean showWeight, boolean showLength) {
			this.showVehDate = showVehDate;
			this.showVehTime = showVehTime;
			this.showWeight = showWeight;
			this.showLength = showLength;
		}
	}
}
