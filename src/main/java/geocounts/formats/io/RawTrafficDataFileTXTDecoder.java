/*
 * Reads GC text line by line: the first line must be the signature, and each later non-blank line
 * not starting with # is split on tabs and dispatched by its first field, the record code. Header
 * records fill into.header, which is reset before reading, while V, C and E records become
 * vehicles, tallies and events only when options ask for the body. Vehicle and tally lines are
 * laid out by the VV, VA and TF field lists read so far, so those header lines must come before
 * the records that use them.
 */
package geocounts.formats.io;

import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.AxleRec;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.EquipmentChannelElementField;
import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.MonitoringEventRec;
import geocounts.traffic.formats.MonitoringEventType;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

/**
 * Reads GC text files in the layout RawTrafficDataFileTXTEncoder writes. Text that is not in that
 * layout (no signature, an unknown record code, a bad value) throws an IOException.
 */
public class RawTrafficDataFileTXTDecoder {
	/**
	 * Body values are always interpreted in the default metric units, whatever the file's FU line
	 * says.
	 */
	private static final UnitsUsed GC_UNITS = UnitsUsed.SystemOfUnits.metric.createDefault();

	public final Options options = new Options();
	/** true: lines with an unknown record code are skipped instead of refused */
	private boolean lenient;

	/** What a load reads. */
	public static class Options {
		private boolean addBody;

		/** true: read the vehicles, tallies and events too; false (the default): the header only */
		public void setAddBody(boolean value) {
			addBody = value;
		}
	}

	/** Reads the file: its header replaces the header of into, and its body (if options ask) is added to into's. */
	public void load(File file, RawTrafficData into) throws IOException {
		// Read as UTF-8; try-with-resources closes the file even when a line fails.
		try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			read(in, into);
		}
	}

	public static RawTrafficData loadFromFile(File file, boolean addBody) throws IOException {
		RawTrafficDataFileTXTDecoder decoder = new RawTrafficDataFileTXTDecoder();
		decoder.options.setAddBody(addBody);
		RawTrafficData result = new RawTrafficData();
		decoder.load(file, result);
		return result;
	}

	/** Reads GC text, e.g. what the encoder's writeHeader wrote; lenient skips unknown records. */
	public static RawTrafficData loadFromString(String text, boolean addBody, boolean lenient) throws IOException {
		RawTrafficDataFileTXTDecoder decoder = new RawTrafficDataFileTXTDecoder();
		decoder.options.setAddBody(addBody);
		decoder.lenient = lenient;
		RawTrafficData result = new RawTrafficData();
		decoder.read(new BufferedReader(new StringReader(text)), result);
		return result;
	}

	private void read(BufferedReader in, RawTrafficData into) throws IOException {
		// An empty file gives readLine null, which also fails this check.
		if (!RawTrafficDataFileTXTEncoder.SIGNATURE.equals(in.readLine())) throw new IOException("Not a GC text file");
		// Resetting to a fresh header first makes the file's header replace the old one instead of
		// merging into it, while body records still add to what into already holds.
		into.header.copyFrom(new RawTrafficDataHeader());
		// Starts at 1 for the signature so that reported numbers match the file's own line
		// numbers.
		int lineNumber = 1;
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			lineNumber++;
			if (line.isEmpty() || line.startsWith("#")) continue;
			try {
				readLine(RawFmtUtils.split(line, '\t'), into);
			} catch (RuntimeException e) {
				throw new IOException("GC text line " + lineNumber + ": " + e.getMessage(), e);
			}
		}
	}

	private void readLine(String[] f, RawTrafficData into) {
		RawTrafficDataHeader h = into.header;
		// Records are applied as they arrive, so a later FD or TD line overwrites an earlier one,
		// while SN, SC and label lines accumulate.
		switch (f[0]) {
			case "FD" -> h.F.FD = time(f[1]);
			case "FU" -> UnitsUsed.SystemOfUnits.valueOf(f[1]).set(h.F.FU);
			case "FV" -> {
				h.F.FV.producerVersion = text(f[1]);
				for (int i = 2; i < f.length; i++) {
					h.F.FV.sourceFilenames.add(text(f[i]));
				}
			}
			case "FE" -> h.F.FE = text(f[1]);
			case "GK" -> h.GK.fromLine(f[1]);
			case "SN" -> {
				for (int i = 1; i < f.length; i++) {
					h.S.SN.add(text(f[i]));
				}
			}
			case "SR" -> h.S.SR.set(time(f[1]), time(f[2]));
			case "SG" -> h.S.SG.setLatLng(Arrays.stream(f, 1, f.length).mapToDouble(Double::parseDouble).toArray());
			case "SC" -> {
				ChannelData ch = h.S.addChannel(Integer.parseInt(f[1]));
				// The \N marker leaves the direction or lane unset rather than parsed.
				if (!f[2].equals(RawTrafficDataFileTXTEncoder.NULL)) ch.to1.setDir(ChannelDirEnum.valueOf(f[2]));
				if (!f[3].equals(RawTrafficDataFileTXTEncoder.NULL)) ch.to1.lane = ChannelLaneData.fromCode(Integer.parseInt(f[3]));
			}
			case "SL" -> h.S.SL.addStationLabel(StationLabelElementField.valueOf(f[1]), text(f[2]));
			case "SLX" -> h.S.SL.addOtherSystemStationLabel(text(f[1]), text(f[2]));
			case "SLC" -> h.S.SL.addChannelLabel(Integer.parseInt(f[1]), StationLabelElementField.valueOf(text(f[2])), text(f[3]));
			case "SE" -> h.S.SE.addStationRec(EquipmentStationElementField.valueOf(f[1]), text(f[2]));
			case "SEX" -> h.S.SE.addStationRecXX(text(f[1]), text(f[2]));
			// SEC and SECX put the channel number in f[1] and the field in f[2], the reverse of
			// the argument order of the add calls.
			case "SEC" -> h.S.SE.addChannelRec(EquipmentChannelElementField.valueOf(text(f[2])), Integer.parseInt(f[1]), text(f[3]));
			case "SECX" -> h.S.SE.addChannelRecXX(text(f[2]), Integer.parseInt(f[1]), text(f[3]));
			case "TD" -> h.T.TD = TallyDurationEnum.valueOf(f[1]);
			case "TF" -> {
				for (int i = 1; i < f.length; i++) {
					h.T.TF.addField(TrafficMonitoringTallyFieldNamespace.valueOf(f[i]));
				}
			}
			case "TL", "TS" -> {
				// TL and TS share one layout: a bin name, then the bin edges as numbers.
				RawTrafficDataHeader.BinDef bins = f[0].equals("TL") ? h.T.TL : h.T.TS;
				bins.name = text(f[1]);
				bins.edges = Arrays.stream(f, 2, f.length).mapToDouble(Double::parseDouble).toArray();
			}
			case "VV" -> {
				for (int i = 1; i < f.length; i++) {
					h.VV.addField(VehicleFieldsEnum.valueOf(f[i]));
				}
			}
			case "VA" -> {
				for (int i = 1; i < f.length; i++) {
					h.VA.addField(AxleFieldsEnum.valueOf(f[i]));
				}
			}
			case "V" -> {
				// Without addBody the line is skipped unparsed, so errors in body lines surface
				// only when the body is read.
				if (options.addBody) into.addObservation(vehicle(f, h));
			}
			case "C" -> {
				if (options.addBody) into.addTally(tally(f, h));
			}
			case "E" -> {
				if (options.addBody) into.addMonitoringEvent(event(f));
			}
			default -> {
				// In lenient mode an unknown code is dropped silently.
				if (!lenient) throw new IllegalArgumentException("unknown record " + f[0]);
			}
		}
	}

	/**
	 * Layout: V, the time, an integer, one value per VV field in order, then, only when VA lists
	 * fields, an axle count followed by one value per VA field for each axle. With two VV fields
	 * and one VA field, a two-axle vehicle spans 8 tab fields.
	 */
	private static VehicleRec vehicle(String[] f, RawTrafficDataHeader h) {
		VehicleRec rec = VehicleRec.createNoTZ(Integer.parseInt(f[2]), time(f[1]));
		int i = 3;
		for (VehicleFieldsEnum field : h.VV.getFields()) {
			String value = f[i++];
			// \N leaves a vehicle field unset; axle values have no such check and are always
			// passed to set.
			if (!value.equals(RawTrafficDataFileTXTEncoder.NULL)) field.set(value, GC_UNITS, rec);
		}
		List<AxleFieldsEnum> axleFields = h.VA.getFields();
		if (!axleFields.isEmpty()) {
			int axles = Integer.parseInt(f[i++]);
			for (int a = 0; a < axles; a++) {
				AxleRec axle = rec.addAxle();
				for (AxleFieldsEnum field : axleFields) {
					field.set(f[i++], GC_UNITS, axle);
				}
			}
		}
		return rec;
	}

	private static VehicleTallyRec tally(String[] f, RawTrafficDataHeader h) {
		// After the time and the integer come one value per TF field, then n followed by n
		// length-bin counts, then m followed by m speed-bin counts; with no TF fields, 2 5 7 1 9
		// gives length counts [5, 7] and speed counts [9].
		VehicleTallyRec rec = h.T.create(Integer.parseInt(f[2]), 0, time(f[1]));
		int i = 3;
		for (TrafficMonitoringTallyFieldNamespace field : h.T.TF.getFields()) {
			String value = f[i++];
			// Only non-\N values are put, so a missing tally value is absent from the map rather
			// than stored as zero.
			if (!value.equals(RawTrafficDataFileTXTEncoder.NULL)) rec.values.put(field, Double.parseDouble(value));
		}
		rec.countsLength = new int[Integer.parseInt(f[i++])];
		for (int b = 0; b < rec.countsLength.length; b++) {
			rec.countsLength[b] = Integer.parseInt(f[i++]);
		}
		rec.countsSpeed = new int[Integer.parseInt(f[i++])];
		for (int b = 0; b < rec.countsSpeed.length; b++) {
			rec.countsSpeed[b] = Integer.parseInt(f[i++]);
		}
		return rec;
	}

	private static MonitoringEventRec event(String[] f) {
		MonitoringEventRec rec = MonitoringEventRec.createNoTZ(time(f[1]));
		// The scope must be station or equipment; equipment keeps the record's default scope.
		if (f[2].equals("station")) {
			rec.setAsStation();
		} else if (!f[2].equals("equipment")) {
			throw new IllegalArgumentException("unknown event scope " + f[2]);
		}
		if (!f[3].equals(RawTrafficDataFileTXTEncoder.NULL)) rec.setEventType(MonitoringEventType.valueOf(f[3]));
		rec.text = text(f[4]);
		return rec;
	}

	private static long time(String text) {
		// Times are ISO-8601 instants in the form Instant.parse accepts, converted to epoch
		// milliseconds.
		return Instant.parse(text).toEpochMilli();
	}

	/** The unescaped text of a field; null for \N. */
	private static String text(String field) {
		if (field.equals(RawTrafficDataFileTXTEncoder.NULL)) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < field.length(); i++) {
			char c = field.charAt(i);
			if (c == '\\') {
				// A backslash at the very end makes charAt throw StringIndexOutOfBoundsException,
				// which read reports with the line number; a\tb decodes to a, a tab, then b.
				char next = field.charAt(++i);
				sb.append(switch (next) {
					case 't' -> '\t';
					case 'n' -> '\n';
					case 'r' -> '\r';
					case '\\' -> '\\';
					default -> throw new IllegalArgumentException("bad escape \\" + next);
				});
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
