/*
 * Static-only writer, since its constructor is private. render opens the table with its style and
 * has renderRows write the thead and tbody groups, one line per row. Every cell value goes through
 * toHTML, which defers to HTMLAnchor and HTMLObjectList and otherwise to escape. attributes builds
 * the class and style attributes for the table, each row and each cell.
 */
package com.wellalin.htmlutils;

import java.io.PrintWriter;
import java.util.List;

/**
 * Writes an HTMLTable as HTML: header rows in a thead with th cells, body rows in a tbody with td
 * cells, one row a line. Style classes become class attributes (for the page's stylesheet) and
 * text styles become style attributes.
 */
public class HTMLRenderer {

	private HTMLRenderer() {
	}

	public static void render(PrintWriter pw, HTMLTable table) {
		pw.println("<table" + attributes(null, table.getTableStyle()) + ">");
		renderRows(pw, "thead", "th", table.getHeaderRows());
		renderRows(pw, "tbody", "td", table.getBodyRows());
		pw.println("</table>");
	}

	private static void renderRows(PrintWriter pw, String group, String cellTag, List<HTMLTableRow> rows) {
		// An empty group is left out whole, so a table without header rows has no thead.
		if (rows.isEmpty()) {
			return;
		}
		pw.println("<" + group + ">");
		for (HTMLTableRow row : rows) {
			StringBuilder line = new StringBuilder();
			line.append("<tr").append(attributes(row.getStyleClass(), row.getRowStyle())).append('>');
			List<HTMLTableCell> cells = row.getCells();
			// A spanning cell covers the cells after it, which are skipped.
			for (int i = 0; i < cells.size(); i += Math.max(1, cells.get(i).colSpan)) {
				// With colSpan 3 at column 0 the next cell read is column 3; Math.max keeps a
				// colSpan of 0 or below from stalling the loop.
				HTMLTableCell cell = cells.get(i);
				line.append('<').append(cellTag);
				// The colspan attribute is written only above 1, since 1 is the HTML default.
				if (cell.colSpan > 1) {
					line.append(" colspan=\"").append(cell.colSpan).append('"');
				}
				line.append(attributes(cell.getStyleClass(), cell.getCellStyle())).append('>');
				line.append(toHTML(cell.getValue()));
				line.append("</").append(cellTag).append('>');
			}
			line.append("</tr>");
			pw.println(line);
		}
		pw.println("</" + group + ">");
	}

	/** The class and style attributes, each left out when unset. */
	private static String attributes(String styleClass, HTMLTable.Style style) {
		StringBuilder result = new StringBuilder();
		if (styleClass != null) {
			result.append(" class=\"").append(escape(styleClass)).append('"');
		}
		// The style must not be null; the shown table, row and cell classes each create theirs as
		// a final field.
		String css = style.textStyle.toCSS();
		if (css.length() > 0) {
			result.append(" style=\"").append(escape(css)).append('"');
		}
		return result.toString();
	}

	/** Links and lists as their markup, null as nothing, anything else as escaped text. */
	static String toHTML(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof HTMLAnchor) {
			return ((HTMLAnchor) value).toHTML();
		}
		if (value instanceof HTMLObjectList) {
			return ((HTMLObjectList) value).toHTML();
		}
		// Numbers and other objects are written through their toString, escaped.
		return escape(value.toString());
	}

	/** Escapes text for an element's content or a quoted attribute value. */
	static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;; escaping both quote kinds
			// lets the result sit in an attribute quoted either way.
			switch (c) {
			case '&':
				result.append("&amp;");
				break;
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			case '"':
				result.append("&quot;");
				break;
			case '\'':
				result.append("&#39;");
				break;
			default:
				result.append(c);
			}
		}
		return result.toString();
	}
}
