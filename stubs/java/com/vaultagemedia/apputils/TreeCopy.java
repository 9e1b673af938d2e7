/*
 * Stand-in for the com.vaultagemedia.apputils library, which no registry serves: file copying.
 */
package com.vaultagemedia.apputils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class TreeCopy {

	/** Copies the file over dest, keeping its time, and returns the number of bytes copied. */
	public static long copyFile(File source, File dest) throws IOException {
		Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		return dest.length();
	}
}
