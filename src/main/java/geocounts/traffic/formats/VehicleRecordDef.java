/*
 * Holds the vehicle field list of a file's header and hands out new vehicle records through
 * VehicleRec.createNoTZ.
 */
package geocounts.traffic.formats;

/** The fields the vehicle records of a file carry (header VV). */
public class VehicleRecordDef extends RawTrafficDataHeader.FieldList<VehicleFieldsEnum> {
	/** A new vehicle record on the channel at the time (ms, UTC). */
	public VehicleRec create(int channelID, long time) {
		return VehicleRec.createNoTZ(channelID, time);
	}
}
