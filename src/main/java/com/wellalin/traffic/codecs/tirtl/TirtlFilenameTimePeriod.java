package com.wellalin.traffic.codecs.tirtl;

/**
 * The unit of the period a TIRTL realtime file covers, as it appears in the file name after the
 * count (e.g. "15m").
 */
public enum TirtlFilenameTimePeriod {
	/** minutes */
	m
}
