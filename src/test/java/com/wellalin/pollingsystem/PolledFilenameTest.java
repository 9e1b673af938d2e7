/*
 * Checks PolledFilename, which builds a landed file's path from a pattern and moves a file out of
 * the way of a new landing. The format test feeds it a polling entry and a stub data file, where
 * only the name and the type matter. The move test lands the same name again and again in a temp
 * folder.
 */
package com.wellalin.pollingsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PolledFilenameTest {

	/**
	 * Stub data file: only the name and type come from the caller, and every other value is fixed.
	 */
	private static TrafficLoggerDataFile file(String name, String type) {
		return new TrafficLoggerDataFile() {
			public String getFileType() { return type; }
			public long getFirstDate() { return 0; }
			public String getName() { return name; }
			public int numberOfLandedFiles() { return 1; }
			public long size() { return 0; }
			public int numberOfRecords() { return 0; }
		};
	}

	@Test
	void patternsBuildTheLandedNameAndItsFolder() throws Exception {
		TrafficLoggerPollingEntry entry = new TrafficLoggerPollingEntry();
		entry.setGroupName("G1");
		entry.deviceFormat = "imgurl";
		entry.getConnectionDetails().clientStationId = "ST1";
		entry.getConnectionDetails().deviceID = "D1";

		char sep = File.separatorChar;
		// Trace: G gives G1, S gives ST1, L gives D1, @<_> inserts the text between the brackets,
		// N inserts the file name, and each / becomes the platform separator.
		assertEquals("G1" + sep + "ST1" + sep + "D1_a.dat", new PolledFilename("G/S/L@<_>N").format(entry, file("a.dat", "dat"), 0));
		// Here T adds the entry's format, so S-T gives ST1imgurl, and F adds the file type jpg
		// instead of the name a.
		assertEquals("ST1imgurl" + sep + "x.jpg", new PolledFilename("S-T/@<x.>F").format(entry, file("a", "jpg"), 0));
		// A null file adds no name and leaves no trailing separator, so only the folder G1/ST1
		// comes out.
		assertEquals("G1" + sep + "ST1", new PolledFilename("G/S/N").format(entry, null, 0));
	}

	@Test
	void aLandedFileInTheWayMovesToTheFirstFreeNumber(@TempDir Path dir) throws Exception {
		PolledFilename pattern = new PolledFilename("S/N");
		File landed = dir.resolve("a.dat").toFile();
		for(int i = 1; i <= 3; i++) {
			assertTrue(landed.createNewFile());
			// Each move renames a.dat to the next unused suffix, .1, then .2, then .3, which frees
			// the name to be created again.
			pattern.moveFile(landed);
			assertTrue(dir.resolve("a.dat." + i).toFile().exists());
		}
		assertTrue(landed.createNewFile());
		// Once .1 to .3 are taken, a fourth move throws IOException instead of using .4.
		assertThrows(IOException.class, () -> pattern.moveFile(landed));
	}
}
