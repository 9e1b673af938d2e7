/*
 * A row owns a fixed list of cells made in its constructor, one per column. Callers set values
 * cell by cell, in bulk or as a span, and HTMLRenderer walks getCells, skipping the cells a span
 * covers.
 */
package com.wellalin.htmlutils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of an HTMLTable, with a cell for each column.
 */
public class HTMLTableRow {

	private final List<HTMLTableCell> cells = new ArrayList<HTMLTableCell>();
	private final HTMLTable.Style rowStyle = new HTMLTable.Style();
	private String styleClass = null;

	HTMLTableRow(int columns) {
		for (int i = 0; i < columns; i++) {
			cells.add(new HTMLTableCell());
		}
	}

	public HTMLTableCell getCell(int column) {
		return cells.get(column);
	}

	/** Sets the cells from the first column on, one value each. */
	public void setCellValues(Object[] values) {
		// More values than columns throws IndexOutOfBoundsException; fewer values leave the later
		// cells unchanged.
		for (int i = 0; i < values.length; i++) {
			cells.get(i).setValue(values[i]);
		}
	}

	/**
	 * Makes the cell at firstColumn span columns cells and gives it value. The cells it covers are
	 * not written.
	 */
	public void setColSpan(int firstColumn, int columns, String value) {
		// Example: on a 4-column row, setColSpan(1, 2, "x") writes cells 0, 1 (spanning two) and
		// 3; cell 2 keeps its value but is not written.
		HTMLTableCell cell = cells.get(firstColumn);
		cell.colSpan = columns;
		cell.setValue(value);
	}

	/** The stylesheet class of the row. */
	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	public HTMLTable.Style getRowStyle() {
		return rowStyle;
	}

	List<HTMLTableCell> getCells() {
		return cells;
	}

	String getStyleClass() {
		return styleClass;
	}
}
