/*
 * Each constant wraps a constructor reference. newConverter calls it, so every call returns a
 * fresh converter. The constant's name() is what that converter writes as its producer version.
 */
package com.wellalin.geocounts.fileconverters;

import geocounts.GeoCountsRawFileConverter;

import java.util.function.Supplier;

/**
 * The converter IDs and what makes each converter. A new format is one more constant, e.g.
 * <code>peek_3000_tally(PEEKBINConverter::new)</code>.
 */
public enum TrafficCountConverterRegistry {
	/** Diamond counters' UBF .BIN files (Phoenix, RR3) */
	diamond_ubf(DiamondUBFConverter::new),
	/** PEEK ADR .bin tally files (peekadr, peekwim) */
	peek_3000_tally(PEEKBINConverter::new);

	/**
	 * Called once per newConverter call; nothing is cached.
	 */
	private final Supplier<GeoCountsRawFileConverter> maker;

	private TrafficCountConverterRegistry(Supplier<GeoCountsRawFileConverter> maker) {
		this.maker = maker;
	}

	public GeoCountsRawFileConverter newConverter() {
		return maker.get();
	}
}
