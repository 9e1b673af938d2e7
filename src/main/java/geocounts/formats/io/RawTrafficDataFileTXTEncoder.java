/*
 * Serialises a RawTrafficData into the GC text layout. writeData opens the file and calls
 * writeHeader for the signature and header records, then writes all vehicle V lines, all tally C
 * lines and all event E lines, in that fixed order. The header's VV, VA and TF field lists decide
 * which columns each body line carries, so the body writers must read the same header object the
 * header records came from. Every line passes through line(), and free text passes through text()
 * for escaping.
 */
package geocounts.formats.io;

import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.AxleRec;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.MonitoringEventRec;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.RawTrafficDataStation;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes GC text files. The layout, read back by RawTrafficDataFileTXTDecoder:
 * <ul>
 * <li>UTF-8 lines ending in \n; the fields of a line are separated by tabs, and the first field is
 * the record code. The first line is the signature <code>GC 1</code>. Lines starting with # are
 * comments.</li>
 * <li>Times are UTC with ms, e.g. 2021-01-11T01:05:00.000Z. Numbers are Java text (Double.toString
 * for decimals). Text escapes \ as \\, tab as \t, line ends as \n and \r; a null is \N.</li>
 * <li>Values are metric (m, km/h, kg); FU only names the units the source reported in.</li>
 * </ul>
 * Header records, in this order (FD, SN, SG, FE, GK, TL and TS only when set):
 * <pre>
 * FD   time                          F.FD
 * FU   metric|uscustomary            F.FU
 * FV   producer  source...           F.FV: producer version, then each source file name
 * FE   text                          F.FE
 * GK   uuid                          GK
 * SN   serial...                     S.SN
 * SR   start  stop                   S.SR
 * SG   lat  lng [height]             S.SG
 * SC   channel  dir  lane            a channel of S; dir a ChannelDirEnum name, lane a number (\N: not set)
 * SL   field  text                   S.SL station label
 * SLX  system  text                  S.SL station label of another system
 * SLC  channel  field  text          S.SL channel label
 * SE   field  text                   S.SE station record
 * SEX  name  text                    S.SE station record (XX)
 * SEC  channel  field  text          S.SE channel record
 * SECX channel  name  text           S.SE channel record (XX)
 * TD   duration                      T.TD
 * TF   field...                      T.TF
 * TL   name  edge...                 T.TL length bins
 * TS   name  edge...                 T.TS speed bins
 * VV   field...                      VV
 * VA   field...                      VA
 * </pre>
 * Then the body: one line a record.
 * <pre>
 * V    time  channel  VV values... [axles  VA values of axle 1...  VA values of axle 2...]
 *                                    (the axle part only when VA has fields)
 * C    time  channel  TF values...  n  n length counts  m  m speed counts    a tally (\N: no value)
 * E    time  station|equipment  type  text                                 a monitoring event (type \N: untyped)
 * </pre>
 */
public class RawTrafficDataFileTXTEncoder {
	/**
	 * The tab between GC and 1 makes the signature read back as record code GC with a single
	 * field.
	 */
	static final String SIGNATURE = "GC\t1";
	/**
	 * A text value that is itself \N can't be mistaken for this marker, because text() doubles its
	 * backslash and writes \\N.
	 */
	static final String NULL = "\\N";
	/**
	 * The zone is required because formatting an Instant without one throws
	 * UnsupportedTemporalTypeException. The 'Z' in the pattern is only a literal letter, and it is
	 * correct because the zone is UTC.
	 */
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	/** Writes the header and the body to the file, replacing it. */
	public static void writeData(File file, RawTrafficData data) throws IOException {
		// Files.newBufferedWriter creates the file or truncates it. PrintWriter swallows write
		// failures, so they are only seen through checkError below.
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))) {
			// Data files get no # comment line.
			writeHeader(out, null, data.header);
			// The body order is all vehicles, then all tallies, then all events, whatever their
			// times.
			for (VehicleRec rec : data.observations()) {
				writeVehicle(out, data.header, rec);
			}
			for (VehicleTallyRec rec : data.tallies()) {
				writeTally(out, data.header, rec);
			}
			for (MonitoringEventRec rec : data.monitoringevents()) {
				// An event with a null type writes \N in the type column; its text is escaped like
				// any other text field.
				line(out, "E", time(rec.getTime()), rec.isStation() ? "station" : "equipment",
						rec.getEventType() == null ? NULL : rec.getEventType().name(), text(rec.text));
			}
			// checkError flushes first, so a failure on any buffered line is reported here as an
			// IOException while the writer is still open.
			if (out.checkError()) throw new IOException("Could not write " + file);
		}
	}

	/**
	 * Writes the signature and the header records; the comment, when not null, goes on a # line
	 * after the signature.
	 */
	public static void writeHeader(PrintWriter out, String comment, RawTrafficDataHeader header) {
		out.print(SIGNATURE + "\n");
		// The comment does not go through text(), so its line ends become spaces to keep it on the
		// single # line.
		if (comment != null) out.print("# " + comment.replace('\n', ' ').replace('\r', ' ') + "\n");
		// An FD of 0 counts as unset, and no FD line is written.
		if (header.F.FD != 0) line(out, "FD", time(header.F.FD));
		line(out, "FU", header.F.FU.toString());
		List<String> fv = new ArrayList<>();
		// The producer version is always the first FV field, even when null (\N). Each source name
		// follows, escaped so that a tab in a name can't split it into two fields.
		fv.add(text(header.F.FV.producerVersion));
		for (String name : header.F.FV.sourceFilenames) {
			fv.add(text(name));
		}
		line(out, "FV", fv.toArray(new String[0]));
		if (header.F.FE != null) line(out, "FE", text(header.F.FE));
		if (header.GK.key != null) line(out, "GK", header.GK.key.toString());
		// Station records go between GK and TD, the place the layout gives them.
		writeStation(out, header.S);
		line(out, "TD", header.T.TD.name());
		// The TF order written here is the column order writeTally uses for every C line.
		line(out, "TF", names(header.T.TF.getFields()));
		writeBins(out, "TL", header.T.TL);
		writeBins(out, "TS", header.T.TS);
		// VV and VA are written even when empty. An empty VA gives a bare VA line and V lines
		// without an axle part.
		line(out, "VV", names(header.VV.getFields()));
		line(out, "VA", names(header.VA.getFields()));
	}

	private static void writeStation(PrintWriter out, RawTrafficDataStation S) {
		// SN is left out when there are no serial numbers.
		if (!S.SN.serialNumbers.isEmpty()) {
			List<String> sn = new ArrayList<>();
			for (String serial : S.SN.serialNumbers) {
				sn.add(text(serial));
			}
			line(out, "SN", sn.toArray(new String[0]));
		}
		line(out, "SR", time(S.SR.getStartTime()), time(S.SR.getStopTime()));
		double[] latLng = S.SG.getLatLng();
		// A null coordinate array leaves SG out. Otherwise each element becomes one field, so an
		// array with a height gives a third field.
		if (latLng != null) {
			String[] sg = new String[latLng.length];
			for (int i = 0; i < latLng.length; i++) {
				sg[i] = Double.toString(latLng[i]);
			}
			line(out, "SG", sg);
		}
		for (ChannelData ch : S.getAllChannels()) {
			// Example: channel 3 with no direction and lane 2 writes SC, 3, \N, 2.
			line(out, "SC", Integer.toString(ch.getChannelID()),
					ch.to1.getDir() == null ? NULL : ch.to1.getDir().name(),
					ch.to1.lane == null ? NULL : Integer.toString(ch.to1.lane.getCode()));
		}
		// Keys are written with toString and values with text().
		for (Map.Entry<?, String> e : S.SL.station.entrySet()) {
			line(out, "SL", e.getKey().toString(), text(e.getValue()));
		}
		for (Map.Entry<String, String> e : S.SL.otherSystems.entrySet()) {
			line(out, "SLX", text(e.getKey()), text(e.getValue()));
		}
		writeByChannel(out, "SLC", S.SL.channels);
		for (Map.Entry<?, String> e : S.SE.station.entrySet()) {
			line(out, "SE", e.getKey().toString(), text(e.getValue()));
		}
		for (Map.Entry<String, String> e : S.SE.stationXX.entrySet()) {
			line(out, "SEX", text(e.getKey()), text(e.getValue()));
		}
		writeByChannel(out, "SEC", S.SE.channels);
		writeByChannel(out, "SECX", S.SE.channelsXX);
	}

	/**
	 * Writes one line for each key of each channel, with the channel id first; a channel with an
	 * empty map writes nothing. Example: channel 2 holding k mapped to v gives code, 2, k, v.
	 */
	private static <K> void writeByChannel(PrintWriter out, String code, Map<Integer, Map<K, String>> byChannel) {
		for (Map.Entry<Integer, Map<K, String>> ch : byChannel.entrySet()) {
			for (Map.Entry<K, String> e : ch.getValue().entrySet()) {
				line(out, code, ch.getKey().toString(), text(e.getKey().toString()), text(e.getValue()));
			}
		}
	}

	private static void writeBins(PrintWriter out, String code, RawTrafficDataHeader.BinDef bins) {
		// Bins with neither a name nor edges write no line. A null name alone still writes \N
		// before the edges.
		if (bins.name == null && bins.edges == null) return;
		List<String> fields = new ArrayList<>();
		fields.add(text(bins.name));
		if (bins.edges != null) {
			for (double edge : bins.edges) {
				fields.add(Double.toString(edge));
			}
		}
		line(out, code, fields.toArray(new String[0]));
	}

	/**
	 * Example: VV with two fields and two axles under a two-field VA gives time, channel, the 2 VV
	 * values, the axle count 2, then 4 axle values, one axle after another. A null VV value
	 * becomes \N.
	 */
	private static void writeVehicle(PrintWriter out, RawTrafficDataHeader header, VehicleRec rec) {
		List<String> fields = new ArrayList<>();
		fields.add(time(rec.getTime()));
		fields.add(Integer.toString(rec.channelID));
		for (VehicleFieldsEnum field : header.VV.getFields()) {
			String value = field.get(rec);
			fields.add(value == null ? NULL : value);
		}
		// The axle count is written only when VA has fields, so a reader needs VA to know whether
		// an axle part follows.
		if (!header.VA.getFields().isEmpty()) {
			fields.add(Integer.toString(rec.axles.size()));
			for (AxleRec axle : rec.axles) {
				for (AxleFieldsEnum field : header.VA.getFields()) {
					// Axle values are doubles and never null, so no \N check is made.
					fields.add(field.get(axle));
				}
			}
		}
		line(out, "V", fields.toArray(new String[0]));
	}

	private static void writeTally(PrintWriter out, RawTrafficDataHeader header, VehicleTallyRec rec) {
		List<String> fields = new ArrayList<>();
		fields.add(time(rec.time));
		fields.add(Integer.toString(rec.channelID));
		for (TrafficMonitoringTallyFieldNamespace field : header.T.TF.getFields()) {
			// A field missing from the record's values map writes \N. Present values use
			// Double.toString, e.g. 12.0.
			Double value = rec.values.get(field);
			fields.add(value == null ? NULL : value.toString());
		}
		// Each array is prefixed by its length, so a reader can tell where the length counts end
		// and the speed counts start. Example: lengths {5, 0, 2} and no speed counts write 3, 5,
		// 0, 2, 0.
		for (int[] counts : new int[][] {rec.countsLength, rec.countsSpeed}) {
			fields.add(Integer.toString(counts.length));
			for (int count : counts) {
				fields.add(Integer.toString(count));
			}
		}
		line(out, "C", fields.toArray(new String[0]));
	}

	/**
	 * Fields are joined as given. Callers must already have escaped any text, since a raw tab or
	 * line end here would shift or split the line.
	 */
	private static void line(PrintWriter out, String code, String... fields) {
		StringBuilder sb = new StringBuilder(code);
		for (String field : fields) {
			sb.append('\t').append(field);
		}
		// A literal \n rather than println keeps the line end the same on every platform.
		out.print(sb.append('\n'));
	}

	/**
	 * Returns the enum names in list order; an empty list gives a record with only its code.
	 */
	private static String[] names(List<? extends Enum<?>> fields) {
		String[] result = new String[fields.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = fields.get(i).name();
		}
		return result;
	}

	static String time(long time) {
		// The long is milliseconds since the epoch, formatted in UTC with exactly three fraction
		// digits.
		return TIME.format(Instant.ofEpochMilli(time));
	}

	/** The text escaped for a field; \N for null. */
	static String text(String value) {
		if (value == null) return NULL;
		StringBuilder sb = new StringBuilder();
		// Escapes one char at a time, so the result holds no tab or line end. Example: a, tab, b
		// becomes a\tb, and the two chars \N become \\N.
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\' -> sb.append("\\\\");
				case '\t' -> sb.append("\\t");
				case '\n' -> sb.append("\\n");
				case '\r' -> sb.append("\\r");
				default -> sb.append(c);
			}
		}
		return sb.toString();
	}
}
