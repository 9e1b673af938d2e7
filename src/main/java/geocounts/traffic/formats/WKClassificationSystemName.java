package geocounts.traffic.formats;

/** Well-known vehicle classification systems. */
public enum WKClassificationSystemName {
	/** speed classes 10 km/h wide */
	_10kph
}
