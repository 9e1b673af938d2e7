/*
 * Stand-in for the com.deus.wim.culway library, which no registry serves: a CRD comment record
 * holding the station header, e.g. "* SC=HW1 NB, SITE=Bass Hwy km 12, LANES=2": comma-separated
 * items, SC the station code (followed by the direction), SITE its description, LANES its number
 * of lanes (1 when absent).
 */
package com.deus.wim.culway;

import com.wellalin.traffic.common.TrafficMonitoringStation;

public class CRDCommentRec {
	private String line = "";

	public void setLine(String line) {
		this.line = line;
	}

	public Object toStation() {
		String code = null, site = null;
		int lanes = 1;
		for (String item : line.replaceFirst("^\\*", "").split(",")) {
			String[] kv = item.trim().split("=", 2);
			if (kv.length < 2)
				continue;
			switch (kv[0].trim().toUpperCase()) {
			case "SC":
				code = kv[1].trim().split("\\s+")[0];
				break;
			case "SITE":
				site = kv[1].trim();
				break;
			case "LANES":
				lanes = Integer.parseInt(kv[1].trim());
				break;
			}
		}
		TrafficMonitoringStation result = new TrafficMonitoringStation(lanes);
		result.setClientID(code);
		result.setDescription(site);
		return result;
	}
}
