/*
 * A fixed set of keys for a channel's equipment records.
 */
package geocounts.traffic.formats;

/** Keys of a channel's equipment records (S.SE). */
public enum EquipmentChannelElementField {
	looplength, sensorspacing, sensortype
}
