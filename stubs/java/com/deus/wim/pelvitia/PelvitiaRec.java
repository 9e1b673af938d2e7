/*
 * Stand-in for the com.deus.wim.pelvitia decoder, which no registry serves: one record of a
 * Pelvitia (snaps) sensor, its time and its lanes in the order sent (layout in PelvitiaRecParser).
 */
package com.deus.wim.pelvitia;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

import com.wellalin.traffic.common.TimeUtils;

import geocounts.traffic.formats.TimedObject;

public class PelvitiaRec implements TimedObject {
	private final long time;
	/** The record's date and time fields (UTC, month 0-based). */
	public final TimeUtils.DateTimeElements ymd_hms = new TimeUtils.DateTimeElements();
	public final Map<String, PelvitiaLaneRec> lanesByID = new LinkedHashMap<String, PelvitiaLaneRec>();

	PelvitiaRec(long time) {
		this.time = time;
		GregorianCalendar gc = TimeUtils.newCalendar(time);
		ymd_hms.year = gc.get(Calendar.YEAR);
		ymd_hms.month = gc.get(Calendar.MONTH);
		ymd_hms.day = gc.get(Calendar.DAY_OF_MONTH);
		ymd_hms.hour = gc.get(Calendar.HOUR_OF_DAY);
		ymd_hms.minute = gc.get(Calendar.MINUTE);
		ymd_hms.second = gc.get(Calendar.SECOND);
	}

	@Override
	public long getTime() {
		return time;
	}
}
