/*
 * Stand-in for the com.deus.wim.fhwa library, which no registry serves: writes an FHWAC4Rec as a
 * fixed-width vehicle classification ("C") record of the FHWA Traffic Monitoring Guide.
 */
package com.deus.wim.fhwa;

public class FHWAC4Formatter {

	/**
	 * Columns: 1 record type 'C', 2-3 state code (00), 4-9 station id (the last six characters,
	 * zero-padded on the left), 10 direction (0), 11 lane, 12-13 year, 14-15 month, 16-17 day,
	 * 18-19 hour, 20-24 total volume, then five columns per class count: classes 1 to 13, and
	 * up to numberOfClasses when that is more (at most 15). The total is the sum of the counts
	 * written.
	 */
	public String formatC4_New(FHWAC4Rec rec, int numberOfClasses) {
		int classes = Math.min(Math.max(13, numberOfClasses), FHWAC4Rec.MAX_CLASSES);
		String station = rec.stationId.length() > 6 ? rec.stationId.substring(rec.stationId.length() - 6) : rec.stationId;
		StringBuilder counts = new StringBuilder();
		int total = 0;
		for (int c = 1; c <= classes; c++) {
			total += rec.classCount[c];
			counts.append(String.format("%05d", rec.classCount[c]));
		}
		return "C00" + "000000".substring(station.length()) + station + String.format("0%1d%02d%02d%02d%02d%05d",
				rec.lane % 10, rec.year % 100, rec.month + 1, rec.day, rec.hour, total) + counts;
	}
}
