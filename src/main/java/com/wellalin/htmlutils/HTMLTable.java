/*
 * Tables, rows and cells are built together. The constructor creates header and body rows, each
 * with columns empty cells, and addBodyRow adds more body rows of the same width. Callers fill
 * cells through getHeaderRow and getBodyRow. Style and TextStyle are mutable holders edited in
 * place. HTMLRenderer reads the row lists and turns each TextStyle into CSS.
 */
package com.wellalin.htmlutils;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of header rows and body rows, all with the same number of columns. HTMLRenderer writes
 * it out.
 */
public class HTMLTable {

	/**
	 * The inline style of a table, row or cell. Classes from the stylesheet are set apart from it,
	 * with setStyleClass.
	 */
	public static class Style {
		/**
		 * Final, so a style is changed through the object returned by its getter and never
		 * replaced.
		 */
		public final TextStyle textStyle = new TextStyle();
	}

	/**
	 * How text is laid out. Nothing is set until a method asks for it, and unset properties are
	 * left to the stylesheet.
	 */
	public static class TextStyle {
		private boolean noWrap = false;
		private String textAlign = null;

		/** Keeps the text on one line. */
		public void noWrap() {
			noWrap = true;
		}

		/** @param align a CSS text-align value: left, right, center */
		public void setTextAlign(String align) {
			textAlign = align;
		}

		/** The CSS declarations, empty when nothing is set. */
		String toCSS() {
			// Example: noWrap() plus setTextAlign("right") gives "white-space: nowrap; text-align:
			// right;".
			StringBuilder result = new StringBuilder();
			if (noWrap) {
				result.append("white-space: nowrap;");
			}
			if (textAlign != null) {
				// The space goes only between two declarations, never before the first.
				if (result.length() > 0) {
					result.append(' ');
				}
				result.append("text-align: ").append(textAlign).append(';');
			}
			return result.toString();
		}
	}

	/**
	 * Kept so rows added later have as many cells as the first ones.
	 */
	private final int columns;
	private final List<HTMLTableRow> headerRows = new ArrayList<HTMLTableRow>();
	private final List<HTMLTableRow> bodyRows = new ArrayList<HTMLTableRow>();
	private final Style tableStyle = new Style();

	/**
	 * The rows are made at once, each with empty cells; addBodyRow adds more body rows.
	 */
	public HTMLTable(int headerRows, int bodyRows, int columns) {
		this.columns = columns;
		for (int i = 0; i < headerRows; i++) {
			this.headerRows.add(new HTMLTableRow(columns));
		}
		for (int i = 0; i < bodyRows; i++) {
			this.bodyRows.add(new HTMLTableRow(columns));
		}
	}

	/**
	 * An index outside the rows made so far throws IndexOutOfBoundsException.
	 */
	public HTMLTableRow getHeaderRow(int index) {
		return headerRows.get(index);
	}

	public HTMLTableRow getBodyRow(int index) {
		return bodyRows.get(index);
	}

	/** Appends an empty row after the last body row. */
	public HTMLTableRow addBodyRow() {
		HTMLTableRow row = new HTMLTableRow(columns);
		bodyRows.add(row);
		return row;
	}

	public Style getTableStyle() {
		return tableStyle;
	}

	/**
	 * These are the live lists, not copies, so the renderer sees every row added before it runs.
	 */
	List<HTMLTableRow> getHeaderRows() {
		return headerRows;
	}

	List<HTMLTableRow> getBodyRows() {
		return bodyRows;
	}
}
