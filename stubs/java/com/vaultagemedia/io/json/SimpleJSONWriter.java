/*
 * Stand-in for the com.vaultagemedia.io.json library, which no registry serves: JSON text
 * written with json-simple.
 */
package com.vaultagemedia.io.json;

import java.io.PrintWriter;

import org.json.simple.JSONValue;

/**
 * Writes JSON text that the caller builds to a PrintWriter, and turns single values into JSON
 * literals: a string quoted and escaped, a number bare, null as null.
 */
public class SimpleJSONWriter {

	private final PrintWriter out;

	public SimpleJSONWriter(PrintWriter out) {
		this.out = out;
	}

	public void print(String text) {
		out.print(text);
	}

	public void println(String text) {
		out.println(text);
	}

	/** The value as a JSON literal. */
	public static String toJSONFriendlyValue(Object value) {
		return JSONValue.toJSONString(value);
	}

	/** The value as a JSON literal. */
	public static String writeDataObject(Object value) {
		return JSONValue.toJSONString(value);
	}
}
