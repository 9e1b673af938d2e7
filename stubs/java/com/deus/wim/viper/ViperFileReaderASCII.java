/*
 * Stand-in for the com.deus.wim.viper library, which no registry serves: writes the Viper
 * version 1 text ("record 1") file.
 */
package com.deus.wim.viper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * A record 1 file: the header line, then a line per vehicle, times in the site's local time:
 * <pre>
 *   0,station,yyyy-MM-dd HH:mm (start of the hour),offset from UTC in minutes
 *   1,yyyy-MM-dd HH:mm:ss.SSS,lane,direction,speed km/h,axles,gross weight kg,wheelbase m,axle spacings m,axle weights kg
 * </pre>
 * The last two fields list their values separated by blanks.
 */
public class ViperFileReaderASCII {

	public void toRecord1File(List<ViperVehicleRecord> records, ViperHeader header, File out) throws IOException {
		SimpleTimeZone zone = new SimpleTimeZone(header.utcOffsetMinutes * 60000, "site");
		SimpleDateFormat hour = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);
		hour.setTimeZone(zone);
		time.setTimeZone(zone);
		try (PrintWriter pw = new PrintWriter(out, "US-ASCII")) {
			pw.print("0," + header.stationId + "," + hour.format(new Date(header.startTime)) + "," + header.utcOffsetMinutes + "\r\n");
			for (ViperVehicleRecord v : records) {
				int gross = 0;
				StringBuilder weights = new StringBuilder();
				for (int w : v.axleWeightsKg) {
					gross += w;
					weights.append(weights.length() > 0 ? " " : "").append(w);
				}
				double wheelbase = 0;
				StringBuilder spacings = new StringBuilder();
				for (double s : v.axleSpacingsM) {
					wheelbase += s;
					spacings.append(spacings.length() > 0 ? " " : "").append(String.format(Locale.ROOT, "%.2f", s));
				}
				pw.print(String.format(Locale.ROOT, "1,%s,%d,%c,%.1f,%d,%d,%.2f,%s,%s\r\n", time.format(new Date(v.time)), v.lane, v.direction,
						v.speedKmh, v.axleWeightsKg.length, gross, wheelbase, spacings, weights));
			}
		}
	}
}
