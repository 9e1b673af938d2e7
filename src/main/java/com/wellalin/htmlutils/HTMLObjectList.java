/*
 * Mixed content for one cell: addText and addHTML append in call order, and toHTML runs each item
 * through HTMLRenderer.toHTML, so text is escaped and anchors keep their markup.
 */
package com.wellalin.htmlutils;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of text and links written one after the other, in the order they were added, so that one
 * cell can hold both.
 */
public class HTMLObjectList {

	/** Strings (text) and HTMLAnchors. */
	private final List<Object> items = new ArrayList<Object>();

	public HTMLObjectList() {
	}

	/** Adds text, which is HTML-escaped when written. */
	public void addText(String text) {
		items.add(text);
	}

	public void addHTML(HTMLAnchor anchor) {
		items.add(anchor);
	}

	String toHTML() {
		StringBuilder result = new StringBuilder();
		for (Object item : items) {
			// Items are joined with nothing between them, so any spacing has to be part of the
			// text added.
			result.append(HTMLRenderer.toHTML(item));
		}
		return result.toString();
	}
}
