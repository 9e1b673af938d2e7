/*
 * Contract for a raw-file converter: callers check canConvert, obtain options from createOptions,
 * then pass them to convert along with a cancel check.
 */
package geocounts;

import java.io.File;
import java.util.function.Predicate;

/** Converts a device's raw file into a GC text file. Made by a GeoCountsRawFileConverterFactory. */
public interface GeoCountsRawFileConverter {

	/** Whether the file is one this converter reads. */
	boolean canConvert(File in);

	/**
	 * Returns the options object to fill in and pass back to convert.
	 */
	GeoCountsRawFileConverterOptions createOptions();

	/**
	 * Writes the GC file of in into outDir and returns its name (relative to outDir).
	 * shouldContinue is asked before the file is written; false cancels with an IOException.
	 */
	String convert(File in, File outDir, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception;
}
