/*
 * Stand-in for the com.deus.wim.peek library, which no registry serves: the content of a PEEK ADR
 * .bin tally file as PEEKBinaryReader reads it.
 */
package com.deus.wim.peek;

/** The tallies of one day of a PEEK counter, lanes numbered from 0. */
public class PeekFile {
	/** the site ID written by the counter */
	public String siteID;
	/** the station's name: the Traffic Server's station ID when the reader was given a station, else the site ID */
	public String stationName;
	/** the first tally period, ms (UTC) */
	public long start;
	public int intervalMinutes;
	public int lanes;
	/** counts[interval][lane] */
	public int[][] counts;
	/** mean speeds[interval][lane], in the counter's speed unit; 0 without vehicles */
	public int[][] speeds;
}
