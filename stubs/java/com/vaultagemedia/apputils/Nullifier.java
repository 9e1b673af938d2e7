/*
 * Stand-in for the com.vaultagemedia.apputils library, which no registry serves: null and
 * empty string helpers.
 */
package com.vaultagemedia.apputils;

public class Nullifier {

	/** null for a null, empty or blank value; otherwise the value. */
	public static String nullify(String value) {
		return value == null || value.trim().isEmpty() ? null : value;
	}

	/** "" for null; otherwise the value. */
	public static String notNull(String value) {
		return value == null ? "" : value;
	}
}
