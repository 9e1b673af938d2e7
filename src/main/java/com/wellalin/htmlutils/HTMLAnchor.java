/*
 * Immutable link whose package-private toHTML is called by HTMLRenderer.toHTML; a null href or
 * text is written as nothing.
 */
package com.wellalin.htmlutils;

/**
 * A link, written as &lt;a href="href"&gt;text&lt;/a&gt;. The text is HTML-escaped and the href is
 * escaped for an attribute value.
 */
public class HTMLAnchor {

	private final String href;
	private final String text;

	public HTMLAnchor(String href, String text) {
		this.href = href;
		this.text = text;
	}

	String toHTML() {
		return "<a href=\"" + HTMLRenderer.escape(href) + "\">" + HTMLRenderer.escape(text) + "</a>";
	}
}
