/*
 * Maps TIRTL field names to column positions. createFromFieldNames splits a header line on its
 * delimiter and keeps each name without its bracketed unit; the reader then asks indexOf for a
 * name's column.
 */
package com.wellalin.traffic.codecs.tirtl;

import java.util.ArrayList;
import java.util.List;

/**
 * The order of the fields in a TIRTL vehicle line, taken from a header of field names such as
 * "TAG,TIME,LANE,VEL(kph:2),...". A name's unit in brackets is not part of its name, so
 * "VEL(kph:2)" is found as "VEL".
 */
public class TirtlFileSchema {

	/** The fields of a vehicle line, in the order the device sends them and its files hold them. */
	static final String VEHICLE_FIELDS = "TAG,TIME,LANE,VEL(kph:2),AXLES,WB(mm),CLASS,NAME,NANO,AVEL(kph:2),ASIZE(mm),AEDGES,ASPACE(mm)";

	private final List<String> names = new ArrayList<String>();

	private TirtlFileSchema() {
	}

	public static TirtlFileSchema createFromFieldNames(String header, char delimiter) {
		TirtlFileSchema result = new TirtlFileSchema();
		// Quoting the delimiter makes a regex character such as '|' split literally. The limit -1
		// keeps trailing empty names so the columns stay aligned: "A,,B," gives A, an empty name,
		// B and another empty name.
		for (String name : header.split(java.util.regex.Pattern.quote(String.valueOf(delimiter)), -1)) {
			int unit = name.indexOf('(');
			// Cut at the first '(' and trimmed, so " VEL(kph:2)" is stored as "VEL".
			result.names.add((unit > -1 ? name.substring(0, unit) : name).trim());
		}
		return result;
	}

	/**
	 * @return the column of the field, or -1 when the schema has no such field
	 */
	int indexOf(String name) {
		return names.indexOf(name);
	}
}
