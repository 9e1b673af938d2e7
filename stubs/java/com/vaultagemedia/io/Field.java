/*
 * Stand-in for the com.vaultagemedia.io library, which no registry serves: one cell of a
 * DelimitedRecordSet row.
 */
package com.vaultagemedia.io;

public class Field {

	private final String data;

	Field(String data) {
		this.data = data;
	}

	/** The cell's text, or null for an empty cell. */
	public String getData() {
		return data;
	}
}
