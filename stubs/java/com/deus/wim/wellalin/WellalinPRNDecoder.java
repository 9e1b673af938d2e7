/*
 * Stand-in for the com.deus.wim.wellalin library, which no registry serves: reads a traffic file
 * into WellalinPRNData. The files the project reads this way are the GC text files it writes
 * itself, so the reading hands on to geocounts' RawTrafficDataFileTXTDecoder.
 *
 * Entry point: the static load(File, addBody, sortObservations, options).
 */
package com.deus.wim.wellalin;

import geocounts.formats.io.RawTrafficDataFileTXTDecoder;

import java.io.File;
import java.io.IOException;

public class WellalinPRNDecoder {

	/**
	 * Reads the file. A file that is not a readable GC text file throws an IOException.
	 *
	 * @param addBody true: the vehicles, tallies and events too; false: the header only
	 * @param sortObservations true: the vehicles are sorted by time after reading
	 */
	public static WellalinPRNData load(File file, boolean addBody, boolean sortObservations, WellalinPRNDecoderOptions options) throws IOException {
		RawTrafficDataFileTXTDecoder decoder = new RawTrafficDataFileTXTDecoder();
		decoder.options.setAddBody(addBody);
		WellalinPRNData result = new WellalinPRNData();
		decoder.load(file, result);
		if (sortObservations)
			result.sortObservations();
		return result;
	}
}
