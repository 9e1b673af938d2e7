package geocounts;

/** Options of a conversion; the converters so far take none. */
public class GeoCountsRawFileConverterOptions {
}
