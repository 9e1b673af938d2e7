/*
 * Single-method interface mapping a converter ID to a new converter instance.
 */
package geocounts;

/** Makes the converter of a raw file format, by the format's converter ID. */
public interface GeoCountsRawFileConverterFactory {

	GeoCountsRawFileConverter newConverter(String converterID);
}
