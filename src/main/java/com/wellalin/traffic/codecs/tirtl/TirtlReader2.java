/*
 * Turns TIRTL vehicle lines into TirtlRecords. load opens a file, unpacking bz2 when the name says
 * so, and takes its schema from the first line or from the built-in field order. It then hands
 * each non-blank line to convert and tallies the vehicle by channel. convert looks up every field
 * by name through the schema, so columns may come in any order, and a missing or empty field
 * leaves the record's default. The delimiter and the negative-speed option are public and are read
 * on every call.
 */
package com.wellalin.traffic.codecs.tirtl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Reads TIRTL vehicle lines: the realtime lines the sensor pushes and its vehicle files (one line a
 * vehicle, bz2-compressed when the name ends in .bz2). Values are split on
 * VEHICLE_PROPERTY_DELIMITER; TIME is the site's local time, yyyy-MM-ddTHH:mm:ss.SSS; per-axle
 * values (ASPACE) are separated by ';'.
 */
public class TirtlReader2 {

	/**
	 * Settings that load reads; with the default false, vehicles are counted by lane whatever
	 * their direction.
	 */
	public static class Options {
		/** Vehicles with a negative speed are counted on their own channel (TirtlRecord.channel). */
		public boolean CONVERT_NEGSPEED_TO_CHANNEL;
	}

	public final Options options = new Options();

	public char VEHICLE_PROPERTY_DELIMITER = ',';

	public TirtlRecord convert(String line, TirtlFileSchema schema) {
		// The line is trimmed first, so trailing spaces or a carriage return don't spoil the last
		// field. The limit -1 keeps empty trailing values as empty strings, which value() treats
		// as absent.
		String[] values = line.trim().split(Pattern.quote(String.valueOf(VEHICLE_PROPERTY_DELIMITER)), -1);
		TirtlRecord result = new TirtlRecord();
		String v;
		if ((v = value(values, schema, "TAG")) != null) result.Tag = Long.parseLong(v);
		// The site's local clock time is read as if it were UTC and no zone is applied, so a TIME
		// of exactly midnight gives a ms value divisible by one day.
		if ((v = value(values, schema, "TIME")) != null) result.time = LocalDateTime.parse(v).toInstant(ZoneOffset.UTC).toEpochMilli();
		if ((v = value(values, schema, "LANE")) != null) result.Lane_ShouldBeChannel = Integer.parseInt(v);
		if ((v = value(values, schema, "VEL")) != null) result.speedKph = Double.parseDouble(v);
		if ((v = value(values, schema, "AXLES")) != null) result.numberOfAxles = Integer.parseInt(v);
		if ((v = value(values, schema, "WB")) != null) result.wheelbaseMm = Double.parseDouble(v);
		if ((v = value(values, schema, "CLASS")) != null) result.vehicleClass = Integer.parseInt(v);
		if ((v = value(values, schema, "ASPACE")) != null) {
			// ASPACE holds one spacing per gap: "3200;1300" gives {3200, 1300} mm. A value that is
			// not a number throws NumberFormatException, as the other parse calls do, and that
			// ends load.
			String[] spacings = v.split(";");
			result.axleSpacingsMm = new double[spacings.length];
			for (int i = 0; i < spacings.length; i++) {
				result.axleSpacingsMm[i] = Double.parseDouble(spacings[i]);
			}
		}
		return result;
	}

	/** The field's value, or null when the schema or the line lacks it or it is empty. */
	private static String value(String[] values, TirtlFileSchema schema, String name) {
		int index = schema.indexOf(name);
		// A column past the end of a short line counts as absent rather than throwing.
		if (index < 0 || index >= values.length || values[index].isEmpty()) return null;
		return values[index];
	}

	/**
	 * Adds the vehicles of the file to out and counts them in countInLanes, indexed by channel.
	 *
	 * @param headerInFirstLine true: the first line names the fields (a TirtlFileSchema header);
	 *        false: the lines hold the fields the sensor sends, in its order
	 */
	public void load(File file, List<TirtlRecord> out, int[] countInLanes, boolean headerInFirstLine) throws IOException {
		InputStream in = new FileInputStream(file);
		// Only a name ending in lower-case .bz2 is unpacked; any other name is read as plain text.
		if (file.getName().endsWith(".bz2")) in = new BZip2CompressorInputStream(in);
		try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
			TirtlFileSchema schema = null;
			String line;
			while ((line = br.readLine()) != null) {
				// The schema is fixed by the first line alone. With a header, that line is
				// consumed as field names even when it is blank. Without one, the built-in order,
				// always comma-separated, is used and the first line is read as data.
				if (schema == null) {
					if (headerInFirstLine) {
						schema = TirtlFileSchema.createFromFieldNames(line, VEHICLE_PROPERTY_DELIMITER);
						continue;
					}
					schema = TirtlFileSchema.createFromFieldNames(TirtlFileSchema.VEHICLE_FIELDS, ',');
				}
				// Blank lines are skipped only once the schema is set, so they never become
				// records.
				if (line.isBlank()) continue;
				TirtlRecord rec = convert(line, schema);
				out.add(rec);
				// countInLanes must be longer than the highest channel. With the option on, a lane
				// 2 vehicle at a negative speed is counted at index 18; a shorter array throws
				// ArrayIndexOutOfBoundsException.
				countInLanes[rec.channel(options.CONVERT_NEGSPEED_TO_CHANNEL)]++;
			}
		}
	}
}
