/*
 * Stand-in for the com.deus.wim.culway library, which no registry serves: one vehicle record of
 * Culway CRD text, a line starting with '$', its fields separated by blanks:
 *
 *   $ <number> <lane> <yyyy-MM-dd> <HH:mm:ss.SS> <class> <transit> <axles> <gap 2>..<gap n> <mass 1>..<mass n>
 *
 * number: the vehicle's running number; lane: from 1; date and time (to the hundredth of a second):
 * the first axle at detector S1 on the station clock (UTC); transit: milliseconds the first axle took from detector S1 to S2;
 * gap i: milliseconds between axle i-1 and axle i at S1; mass i: axle mass in kg.
 */
package com.deus.wim.culway;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class CRDVehicleRec {
	final long number;
	final int lane;
	final long time;
	final int vehicleClass;
	final double transitMs;
	final double[] gapsMs;
	final double[] massesKg;

	public CRDVehicleRec(String line) throws ParseException {
		String[] f = line.trim().split("\\s+");
		if (!f[0].equals("$") || f.length < 8)
			throw new ParseException("Not a CRD vehicle record: " + line, 0);
		try {
			number = Long.parseLong(f[1]);
			lane = Integer.parseInt(f[2]);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			sdf.setLenient(false);
			String[] secondAndHundredths = f[4].split("\\.");
			time = sdf.parse(f[3] + " " + secondAndHundredths[0]).getTime()
					+ (secondAndHundredths.length > 1 ? 10 * Integer.parseInt(secondAndHundredths[1]) : 0);
			vehicleClass = Integer.parseInt(f[5]);
			transitMs = Double.parseDouble(f[6]);
			int axles = Integer.parseInt(f[7]);
			if (axles < 1 || f.length != 8 + (axles - 1) + axles)
				throw new ParseException("CRD vehicle record with " + axles + " axles has " + (f.length - 8) + " axle fields: " + line, 0);
			gapsMs = new double[axles];
			massesKg = new double[axles];
			for (int i = 1; i < axles; i++)
				gapsMs[i] = Double.parseDouble(f[7 + i]);
			for (int i = 0; i < axles; i++)
				massesKg[i] = Double.parseDouble(f[7 + axles + i]);
		} catch (NumberFormatException e) {
			throw new ParseException("Bad number in CRD vehicle record: " + line, 0);
		}
		if (transitMs <= 0)
			throw new ParseException("CRD vehicle record without a transit time: " + line, 0);
	}
}
