/*
 * Stand-in for the com.vaultagemedia.licensing library, which no registry serves. It grants no
 * licence: load refuses every file, so the program takes its own unlicensed path.
 */
package com.vaultagemedia.licensing;

public class LicenseFile {

	public void load(String path) throws Exception {
		throw new Exception("No licence can be read here: " + path);
	}

	public ProductLicense getProductLicense(String productId) throws Exception {
		throw new Exception("No licence for " + productId);
	}
}
