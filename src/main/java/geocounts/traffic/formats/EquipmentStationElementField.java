/*
 * A fixed set of keys for the station's equipment records.
 */
package geocounts.traffic.formats;

/** Keys of the station's equipment records (S.SE). */
public enum EquipmentStationElementField {
	countertype, counterversion, configdate
}
