/*
 * Stand-in for the com.deus.wim.peek library, which no registry serves: reads the .bin tally files
 * that PEEK ADR counters record (peekadr, peekwim).
 */
package com.deus.wim.peek;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A .bin tally file, numbers little-endian:
 * <pre>
 *  0   4  "PEEK"
 *  4  12  site ID, ASCII padded with NULs
 * 16   2  year of the day
 * 18   1  month (1-12)
 * 19   1  day
 * 20   1  tally interval, minutes
 * 21   1  number L of lanes
 * 22   2  number N of intervals from midnight (UTC)
 * 24  3*N*L  per interval, per lane: count (2), mean speed (1, the counter's unit)
 * </pre>
 */
public class PEEKBinaryReader {
	private static final int HEADER_LENGTH = 24;

	private String config;
	private TrafficMonitoringStation station;

	/** The tally layout the files are read with; the files here carry their layout in the header. */
	public void setConfig(String config) {
		this.config = config;
	}

	/** The station the next files are read for. */
	public void init(TrafficMonitoringStation station) {
		this.station = station;
	}

	/** Whether the file starts as a PEEK tally file. */
	public static boolean isPeekBin(File in) {
		try {
			byte[] b = Files.readAllBytes(in.toPath());
			return b.length >= HEADER_LENGTH && new String(b, 0, 4, StandardCharsets.US_ASCII).equals("PEEK");
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads the file; with useStation the station given to init names it (its client ID),
	 * else its own site ID.
	 */
	public PeekFile loadPeekFile(File in, boolean useStation) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(in.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		if (b.limit() < HEADER_LENGTH || b.getInt(0) != 0x4B454550) {
			throw new IOException("Not a PEEK tally file: " + in.getName());
		}
		PeekFile result = new PeekFile();
		result.siteID = site(b.array());
		result.stationName = useStation && station != null ? station.getClientID() : result.siteID;
		result.start = TimeUtils.newCalendar(b.getShort(16), (b.get(18) & 0xFF) - 1, b.get(19) & 0xFF).getTimeInMillis();
		result.intervalMinutes = b.get(20) & 0xFF;
		result.lanes = b.get(21) & 0xFF;
		int intervals = b.getShort(22) & 0xFFFF;
		if (b.limit() < HEADER_LENGTH + 3 * intervals * result.lanes) {
			throw new IOException("PEEK tally file cut short: " + in.getName());
		}
		result.counts = new int[intervals][result.lanes];
		result.speeds = new int[intervals][result.lanes];
		b.position(HEADER_LENGTH);
		for (int i = 0; i < intervals; i++) {
			for (int lane = 0; lane < result.lanes; lane++) {
				result.counts[i][lane] = b.getShort() & 0xFFFF;
				result.speeds[i][lane] = b.get() & 0xFF;
			}
		}
		return result;
	}

	/** The site ID written in the file. */
	public String getStationId(File in) throws IOException {
		byte[] b = Files.readAllBytes(in.toPath());
		if (b.length < HEADER_LENGTH) {
			throw new IOException("Not a PEEK tally file: " + in.getName());
		}
		return site(b);
	}

	private static String site(byte[] b) {
		return new String(b, 4, 12, StandardCharsets.US_ASCII).replace("\0", "").trim();
	}
}
