/*
 * Stand-in for the com.deus.wim.viper.decoder2 library, which no registry serves: reads the binary
 * (version 2) hourly files of a Viper weigh-in-motion site.
 */
package com.deus.wim.viper.decoder2;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.BufferedInputStream;
import java.nio.charset.StandardCharsets;

/**
 * A Viper binary file, version 2, one hour of one site; numbers big-endian (unsigned), texts
 * ASCII padded with blanks:
 * <pre>
 *   0   4  "VBV2"
 *   4   2  version, 2
 *   6   8  station ID
 *  14   4  start of the hour, seconds since 1970 (UTC)
 *  18   2  the site's offset from UTC in minutes (signed)
 *  20   1  number L of lanes
 *  21 4*L  lane settings: lane number (1), direction letter (1), distance between the lane's
 *          two sensors in mm (2)
 *   .   4  number N of vehicles, then N vehicles:
 *          ms after the start (4), lane number (1), time from the first to the second sensor
 *          in microseconds (4), number A of axles (1), A axle weights in 10 kg (2 each),
 *          A-1 times between consecutive axles at the first sensor in microseconds (4 each)
 * </pre>
 */
public class ViperBinary2 {
	public static final byte[] MAGIC = "VBV2".getBytes(StandardCharsets.US_ASCII);

	/** Reads the header and lane settings, and the vehicles when withVehicles is set. */
	public ViperBinary2FileData load(File f, boolean withVehicles) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
			byte[] magic = in.readNBytes(4);
			if (!java.util.Arrays.equals(magic, MAGIC) || in.readUnsignedShort() != 2) {
				throw new IOException("Not a Viper binary file (version 2): " + f.getName());
			}
			ViperBinary2FileData result = new ViperBinary2FileData();
			result.header.stationId = new String(in.readNBytes(8), StandardCharsets.US_ASCII).trim();
			result.header.startTime = (in.readInt() & 0xFFFFFFFFL) * 1000L;
			result.header.utcOffsetMinutes = in.readShort();
			int lanes = in.readUnsignedByte();
			for (int i = 0; i < lanes; i++) {
				result.laneSettings.add(new LaneSettings(in.readUnsignedByte(), (char) in.readUnsignedByte(), in.readUnsignedShort()));
			}
			if (!withVehicles) {
				return result;
			}
			long n = in.readInt() & 0xFFFFFFFFL;
			for (long i = 0; i < n; i++) {
				LaneVBV v = new LaneVBV();
				v.offsetMillis = in.readInt() & 0xFFFFFFFFL;
				v.lane = in.readUnsignedByte();
				v.sensorMicros = in.readInt() & 0xFFFFFFFFL;
				int axles = in.readUnsignedByte();
				v.axleWeights = new int[axles];
				for (int a = 0; a < axles; a++) {
					v.axleWeights[a] = in.readUnsignedShort();
				}
				v.axleGapMicros = new long[Math.max(0, axles - 1)];
				for (int a = 0; a < v.axleGapMicros.length; a++) {
					v.axleGapMicros[a] = in.readInt() & 0xFFFFFFFFL;
				}
				result.laneVehicles.add(v);
			}
			return result;
		}
	}
}
