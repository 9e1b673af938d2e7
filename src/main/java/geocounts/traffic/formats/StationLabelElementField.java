/*
 * Keys the label maps of S.SL, both for the station and for each channel.
 */
package geocounts.traffic.formats;

/** Keys of the station and channel labels (S.SL). */
public enum StationLabelElementField {
	groupname, description, mapref, speedlimit
}
