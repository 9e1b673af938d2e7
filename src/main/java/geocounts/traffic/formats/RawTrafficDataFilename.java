/*
 * Converts between a GC file name and its parts in both directions. fromString tries the timed
 * pattern first and the timeless one only when that fails, and toString rebuilds the name from the
 * same fields. A name is timeless exactly when timelessID is set: setStartDate clears it,
 * createTimeless sets it, and getStartDate and toStringNoExt branch on it.
 */
package geocounts.traffic.formats;

import com.wellalin.traffic.common.TimeUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Name of a GC file: STATION_yyyyMMddHHmm_FILEID.EXT with the start time in UTC, e.g.
 * 505_202101110105_24741.TXT; or, for a file that is overwritten each time, STATION_ID.EXT with a
 * WKTimelessFileID, e.g. 505_recentpacket.TXT. The extension is TXT unless a parsed name had
 * another one (or none). The name is read from its end, so a station ID may contain '_'.
 * Reading a name that is neither form leaves no station (""), so it never matches a station.
 */
public class RawTrafficDataFilename {
	/**
	 * Group 1 is greedy and backs off only to the last underscore, 12 digits, underscore and
	 * number. For example, "A_B_202101110105_-3.txt" gives station "A_B", start 2021-01-11 01:05,
	 * file ID -3 and extension "txt". The extension group is optional.
	 */
	private static final Pattern TIMED = Pattern.compile("(.+)_(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})_(-?\\d+)(?:\\.(\\w+))?");
	/**
	 * The alternatives are the names of every WKTimelessFileID constant, so the pattern follows
	 * the enum.
	 */
	private static final Pattern TIMELESS = Pattern.compile("(.+)_("
			+ Arrays.stream(WKTimelessFileID.values()).map(Enum::name).collect(Collectors.joining("|")) + ")(?:\\.(\\w+))?");

	private String stationID = "";
	/** year, month (1-based), day, hour and minute of the start, UTC */
	public final int[] startDateTime = new int[5];
	/** tells apart files of the same station and start */
	public int fileID;
	private WKTimelessFileID timelessID;
	private String extension = "TXT";

	public RawTrafficDataFilename() {
	}

	/** Reads the name, as fromString does. */
	public RawTrafficDataFilename(String name) {
		fromString(name);
	}

	public static RawTrafficDataFilename create(String stationID, GregorianCalendar start, long fileID) {
		RawTrafficDataFilename result = new RawTrafficDataFilename();
		result.setStationID(stationID);
		result.setStartDate(start);
		result.fileID = (int) fileID;
		return result;
	}

	public static RawTrafficDataFilename createTimeless(String stationID, WKTimelessFileID id) {
		RawTrafficDataFilename result = new RawTrafficDataFilename();
		result.setStationID(stationID);
		result.timelessID = id;
		return result;
	}

	/** Sets every field from the name; a name of neither form leaves station "" and no start. */
	public void fromString(String name) {
		// Every field is reset first, so nothing from an earlier name survives. The extension
		// stays null when the name has none, which makes toString add no dot.
		stationID = "";
		Arrays.fill(startDateTime, 0);
		fileID = 0;
		timelessID = null;
		extension = null;
		Matcher m = TIMED.matcher(name);
		if (m.matches()) {
			try {
				fileID = Integer.parseInt(m.group(7));
			} catch (NumberFormatException e) {
				return; // beyond an int: not a GC name
			}
			for (int i = 0; i < startDateTime.length; i++) {
				// Groups 2 to 6 are exactly four or two digits, so these parses cannot fail.
				startDateTime[i] = Integer.parseInt(m.group(i + 2));
			}
			stationID = m.group(1);
			extension = m.group(8);
			return;
		}
		m = TIMELESS.matcher(name);
		if (m.matches()) {
			stationID = m.group(1);
			// valueOf cannot fail here, because group 2 matched one of the constant names exactly.
			timelessID = WKTimelessFileID.valueOf(m.group(2));
			extension = m.group(3);
		}
	}

	public String getStationID() {
		return stationID;
	}

	public void setStationID(String value) {
		stationID = value;
	}

	/** The start as a UTC calendar; null for a timeless name. */
	public GregorianCalendar getStartDate() {
		if (isTimeless()) return null;
		// The stored month is 1-based, so 1 is subtracted for the 0-based calendar; seconds and ms
		// are 0.
		return TimeUtils.newCalendar(startDateTime[0], startDateTime[1] - 1, startDateTime[2], startDateTime[3], startDateTime[4], 0, 0);
	}

	/** Sets the start to the calendar's minute (in UTC, whatever the calendar's zone). */
	public void setStartDate(GregorianCalendar value) {
		// Going through the instant turns a calendar in another zone into UTC fields; seconds and
		// ms are dropped. Clearing timelessID makes the name timed.
		GregorianCalendar utc = TimeUtils.newCalendar(value.getTimeInMillis());
		startDateTime[0] = utc.get(Calendar.YEAR);
		startDateTime[1] = utc.get(Calendar.MONTH) + 1;
		startDateTime[2] = utc.get(Calendar.DAY_OF_MONTH);
		startDateTime[3] = utc.get(Calendar.HOUR_OF_DAY);
		startDateTime[4] = utc.get(Calendar.MINUTE);
		timelessID = null;
	}

	/** The start, ms (UTC). */
	public long getTime() {
		return getStartDate().getTimeInMillis();
	}

	public boolean isTimeless() {
		return timelessID != null;
	}

	public String toStringNoExt() {
		if (isTimeless()) return stationID + "_" + timelessID.name();
		// The date fields are zero-padded to the yyyyMMddHHmm width. The file ID is unpadded and
		// keeps its sign, so -3 is written "_-3".
		return String.format("%s_%04d%02d%02d%02d%02d_%d", stationID, startDateTime[0], startDateTime[1], startDateTime[2], startDateTime[3], startDateTime[4], fileID);
	}

	/** The file name. */
	@Override
	public String toString() {
		return extension == null ? toStringNoExt() : toStringNoExt() + "." + extension;
	}
}
