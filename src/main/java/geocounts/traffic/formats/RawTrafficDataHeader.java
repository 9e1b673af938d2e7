/*
 * Groups the header records of a GC file as public final fields, each a small holder class, so the
 * holders are never replaced, only their contents. copyFrom walks every record and copies values
 * or lists into this header's own holders, which keeps two headers independent. A field added to
 * any record must be added there as well.
 */
package geocounts.traffic.formats;

import com.wellalin.traffic.common.TimeUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Header of a GC file. Its records are named by their GC codes: F (file: FD, FE, FU, FV), GK,
 * S (station), T (tallies: TD, TF, TL, TS), VV (vehicle fields) and VA (axle fields).
 */
public class RawTrafficDataHeader {
	public final FileRecord F = new FileRecord();
	public final GlobalKey GK = new GlobalKey();
	public final RawTrafficDataStation S = new RawTrafficDataStation();
	public final TallyRecordDef T = new TallyRecordDef();
	public final VehicleRecordDef VV = new VehicleRecordDef();
	public final FieldList<AxleFieldsEnum> VA = new FieldList<>();

	/** F: the file itself. */
	public static class FileRecord {
		/** FD: when the file was made, ms (UTC) */
		public long FD;
		/** FE: why the file lacks data; null when there was no error */
		public String FE;
		/** FU: the units the source reported in */
		public final UnitsUsed FU = UnitsUsed.SystemOfUnits.metric.createDefault();
		/** FV: what made the file, and from what */
		public final ProducerVersion FV = new ProducerVersion();
	}

	/** FV: the producer of a file and the files (or addresses) it was made from. */
	public static class ProducerVersion {
		public String producerVersion;
		/**
		 * Filled in place; copyFrom replaces its contents, not the list itself.
		 */
		public final List<String> sourceFilenames = new ArrayList<>();

		public void copyFrom(ProducerVersion other) {
			producerVersion = other.producerVersion;
			sourceFilenames.clear();
			sourceFilenames.addAll(other.sourceFilenames);
		}
	}

	/** GK: the key (a UUID) of the system or the data set a file belongs to. */
	public static class GlobalKey {
		/** null until set */
		public UUID key;

		/** Reads the key from its text form (8-4-4-4-12 hex digits). */
		public void fromLine(String line) {
			// trim allows blanks around the key. Text that is not a UUID makes UUID.fromString
			// throw IllegalArgumentException, and the old key is kept.
			key = UUID.fromString(line.trim());
		}

		/** Sets the key derived from a name: the same name always gives the same key. */
		public void encodeFrom(String name) {
			// nameUUIDFromBytes gives a name-based (version 3, MD5) UUID of the UTF-8 bytes.
			// Because the encoding is fixed, the key is the same on any platform.
			key = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** An ordered list of fields (VV, VA, T.TF), each field at most once. */
	public static class FieldList<E extends Enum<E>> {
		private final List<E> fields = new ArrayList<>();

		/** Appends the field unless the list has it already. */
		public void addField(E field) {
			// contains is a linear scan that keeps repeats out; adding a field again does not move
			// it.
			if (!fields.contains(field)) fields.add(field);
		}

		public void removeField(E field) {
			// The argument is an enum, so this removes by value, not by index; a field not in the
			// list is ignored.
			fields.remove(field);
		}

		public void clear() {
			fields.clear();
		}

		/** The fields, in the order they were added. */
		public List<E> getFields() {
			// A read-only view: later adds and removes show through it, but callers cannot change
			// the list.
			return Collections.unmodifiableList(fields);
		}

		void copyFrom(FieldList<E> other) {
			fields.clear();
			fields.addAll(other.fields);
		}
	}

	/** TL, TS: the bins that tallies count vehicles in, by their upper edges. */
	public static class BinDef {
		/** null until set */
		public String name;
		/** upper edge of each bin; null until set */
		public double[] edges;

		public void setFrom(String name, double[] edges) {
			this.name = name;
			// The array is cloned, so a caller changing its own array later does not change the
			// bins.
			this.edges = edges.clone();
		}

		/** count bins of the same width, the first one ending at firstEdge. */
		public void setFrom(String name, int count, double width, double firstEdge) {
			double[] result = new double[count];
			for (int i = 0; i < count; i++) {
				// Edges rise by width from firstEdge: count 3, width 10 and firstEdge 20 give 20,
				// 30, 40, and count 0 gives an empty array.
				result[i] = firstEdge + i * width;
			}
			this.name = name;
			this.edges = result;
		}

		void copyFrom(BinDef other) {
			name = other.name;
			// Cloned so the two headers never share an array; a null stays null.
			edges = other.edges == null ? null : other.edges.clone();
		}
	}

	/** T: the tallies of a file. */
	public static class TallyRecordDef {
		/**
		 * TD: length of the tally periods. 15 minutes unless set.
		 */
		public TallyDurationEnum TD = TallyDurationEnum.m15;
		/** TF: the values each tally carries */
		public final FieldList<TrafficMonitoringTallyFieldNamespace> TF = new FieldList<>();
		/** TL: the length bins */
		public final BinDef TL = new BinDef();
		/** TS: the speed bins */
		public final BinDef TS = new BinDef();

		/**
		 * A new tally of the channel for the period-th TD period of the hour that starts at
		 * hourStart (ms, UTC).
		 */
		public VehicleTallyRec create(int channelID, int period, long hourStart) {
			// The offset is period times the TD length in minutes: with m15, period 2 starts the
			// tally 30 minutes after hourStart.
			return new VehicleTallyRec(channelID, hourStart + period * TD.minutes * TimeUtils.MSEC_IN_MINUTE);
		}
	}

	/** Makes this header a copy of the other; nothing is shared afterwards. */
	public void copyFrom(RawTrafficDataHeader other) {
		F.FD = other.F.FD;
		F.FE = other.F.FE;
		F.FU.copyFrom(other.F.FU);
		F.FV.copyFrom(other.F.FV);
		// A UUID cannot be changed, so sharing the same object is enough.
		GK.key = other.GK.key;
		S.copyFrom(other.S);
		T.TD = other.T.TD;
		T.TF.copyFrom(other.T.TF);
		T.TL.copyFrom(other.T.TL);
		T.TS.copyFrom(other.T.TS);
		VV.copyFrom(other.VV);
		VA.copyFrom(other.VA);
	}
}
