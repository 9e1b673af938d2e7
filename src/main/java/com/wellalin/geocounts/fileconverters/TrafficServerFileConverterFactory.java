/*
 * Turns a converter ID into a converter through Enum.valueOf, by exact, case-sensitive constant
 * name, then asks that constant for a fresh instance.
 */
package com.wellalin.geocounts.fileconverters;

import geocounts.GeoCountsRawFileConverter;
import geocounts.GeoCountsRawFileConverterFactory;

/** The converters of the raw file formats the Traffic Server takes, named in TrafficCountConverterRegistry. */
public class TrafficServerFileConverterFactory implements GeoCountsRawFileConverterFactory {

	/** A new converter for the ID (a TrafficCountConverterRegistry name); an unknown ID throws IllegalArgumentException. */
	@Override
	public GeoCountsRawFileConverter newConverter(String converterID) {
		// A null ID throws NullPointerException rather than IllegalArgumentException.
		return TrafficCountConverterRegistry.valueOf(converterID).newConverter();
	}
}
