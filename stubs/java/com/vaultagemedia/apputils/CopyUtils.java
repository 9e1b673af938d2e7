/*
 * Stand-in for the com.vaultagemedia.apputils library, which no registry serves: text file
 * helpers.
 */
package com.vaultagemedia.apputils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class CopyUtils {

	/** The file's lines. */
	public static List<String> loadStrings(File file) throws IOException {
		return Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
	}
}
