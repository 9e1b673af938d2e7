/*
 * Holds a cell's value, stylesheet class, inline style and span. Only HTMLTableRow creates cells,
 * since the constructor is package-private, and it sets colSpan; HTMLRenderer reads the rest
 * through the package-private getters.
 */
package com.wellalin.htmlutils;

/**
 * One cell of an HTMLTableRow. Its value is written as text, HTML-escaped, unless it is an
 * HTMLAnchor or an HTMLObjectList, which are written as the markup they make. A null value leaves
 * the cell empty.
 */
public class HTMLTableCell {

	private final HTMLTable.Style cellStyle = new HTMLTable.Style();
	private String styleClass = null;
	/**
	 * Any object; anything but an anchor or list is written through its toString.
	 */
	private Object value = null;
	/** Set by HTMLTableRow.setColSpan. */
	int colSpan = 1;

	HTMLTableCell() {
	}

	/** A String, a number, an HTMLAnchor, an HTMLObjectList, or null for an empty cell. */
	public void setValue(Object value) {
		this.value = value;
	}

	/** The stylesheet class of the cell. */
	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	public HTMLTable.Style getCellStyle() {
		return cellStyle;
	}

	Object getValue() {
		return value;
	}

	String getStyleClass() {
		return styleClass;
	}
}
