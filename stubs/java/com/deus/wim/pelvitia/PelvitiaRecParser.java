/*
 * Stand-in for the com.deus.wim.pelvitia decoder, which no registry serves: parses one text record
 * of a Pelvitia (snaps) traffic sensor, as the device sends it ended by NUL. Layout (worked out
 * from the callers in com.pelvitia.snaps, which need a time, a day, and per lane an id, a total,
 * length bins with an error bin, average and median speed and occupancy):
 *
 *   record = time ';' lane { ';' lane }
 *   time   = yyyy-MM-dd HH:mm:ss              the record's time, UTC
 *   lane   = id ',' total ',' speedAvg ',' speedMedian ',' occupancyPct ',' bin { ',' bin }
 *            at least six bins: the length classes, the last one the error bin (length unknown)
 *
 * e.g. "2026-12-15 02:30:00;NB1,12,61.5,60.0,7.2,5,4,2,1,0,0;SB1,9,58.0,57.5,5.1,4,3,1,1,0,0".
 * Spaces around fields and line breaks around the record are ignored.
 */
package com.deus.wim.pelvitia;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import com.wellalin.traffic.common.TimeUtils;

public class PelvitiaRecParser {
	private final SimpleDateFormat time = TimeUtils.simpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public PelvitiaRec parse(String line) throws ParseException {
		String[] parts = line.trim().split(";");
		time.setLenient(false);
		PelvitiaRec rec = new PelvitiaRec(time.parse(parts[0].trim()).getTime());
		if (parts.length < 2)
			throw new ParseException("no lanes in record: " + line, 0);
		for (int i = 1; i < parts.length; i++) {
			String[] f = parts[i].split(",");
			if (f.length < 11)
				throw new ParseException("lane " + i + " has " + f.length + " fields, needs 11 or more: " + parts[i], i);
			try {
				int[] bins = new int[f.length - 5];
				for (int b = 0; b < bins.length; b++)
					bins[b] = Integer.parseInt(f[5 + b].trim());
				PelvitiaLaneRec lane = new PelvitiaLaneRec(f[0].trim(), Integer.parseInt(f[1].trim()), bins,
						Double.parseDouble(f[2].trim()), Double.parseDouble(f[3].trim()), Double.parseDouble(f[4].trim()));
				rec.lanesByID.put(lane.LaneID, lane);
			}
			catch (NumberFormatException ex) {
				throw new ParseException("lane " + i + ": " + ex.getMessage(), i);
			}
		}
		return rec;
	}
}
