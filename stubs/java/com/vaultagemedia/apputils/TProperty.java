/*
 * Stand-in for the com.vaultagemedia.apputils library, which no registry serves: one
 * configuration option of a device, with its label, default value and value type.
 */
package com.vaultagemedia.apputils;

public class TProperty {

	private final String key;
	private final String label;
	private final String defaultValue;
	private TPropertyType units;

	public TProperty(String key, String label, String defaultValue) {
		this.key = key;
		this.label = label;
		this.defaultValue = defaultValue;
	}

	public void setUnits(TPropertyType units) {
		this.units = units;
	}

	String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return key + " (" + label + (units == null ? "" : ", " + units.name().substring(1)) + ") default " + defaultValue;
	}
}
