/*
 * An immutable holder for a file with its station, day and coordinates. Post.postContent reads it
 * field by field to fill the stationid, day, lat and lng form fields.
 */
package geocounts.relayapi.sending;

import java.io.File;
import java.time.LocalDate;

/**
 * A file to post to a supply chain as the data of one station for one day, with where the station
 * is.
 */
public class SupplyChainFile {

	public final File file;
	public final String stationId;
	public final LocalDate day;
	public final double lat;
	public final double lng;

	private SupplyChainFile(File file, String stationId, LocalDate day, double lat, double lng) {
		this.file = file;
		this.stationId = stationId;
		this.day = day;
		this.lat = lat;
		this.lng = lng;
	}

	/**
	 * The only way to create one.
	 */
	public static SupplyChainFile createAsDay(File file, String stationId, LocalDate day, double lat, double lng) {
		return new SupplyChainFile(file, stationId, day, lat, lng);
	}
}
