/*
 * Stand-in for the com.vaultagemedia.apputils library, which no registry serves: the
 * configuration options of a device, in the order they were put, one per key.
 */
package com.vaultagemedia.apputils;

import java.util.LinkedHashMap;
import java.util.Map;

public class TProperties {

	private final Map<String, TProperty> properties = new LinkedHashMap<>();

	public void put(TProperty property) {
		properties.put(property.getKey(), property);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (TProperty property : properties.values())
			result.append(property).append(System.lineSeparator());
		return result.toString();
	}
}
