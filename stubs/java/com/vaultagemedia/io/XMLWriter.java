/*
 * Stand-in for the com.vaultagemedia.io library, which no registry serves: writes XML elements,
 * one a line, to a PrintStream.
 */
package com.vaultagemedia.io;

import java.io.PrintStream;

public class XMLWriter {

	private final PrintStream out;

	public XMLWriter(PrintStream out) {
		this.out = out;
	}

	public void writeOpenTag(String name) {
		out.println("<" + name + ">");
	}

	public void writeCloseTag(String name) {
		out.println("</" + name + ">");
	}

	/** One element holding value as escaped text. */
	public void writeTag(String name, String value) {
		out.println("<" + name + ">" + escape(value) + "</" + name + ">");
	}

	/** A line of text as it is. */
	public void println(String text) {
		out.println(text);
	}

	public void flush() {
		out.flush();
	}

	private static String escape(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
