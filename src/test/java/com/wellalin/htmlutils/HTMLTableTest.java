/*
 * Builds a three-column table with one header row and three body rows, renders it through
 * HTMLRenderer and compares the exact markup, line ends included. It covers header classes, table
 * and cell styles, escaping of text and attributes, anchors, mixed object lists, a column span and
 * a null cell.
 */
package com.wellalin.htmlutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class HTMLTableTest {

	@Test
	void aTableRendersItsHeaderSpansLinksAndEscapedText() {
		// The table starts with the header row and first body row used below, three cells each;
		// addBodyRow appends the other two.
		HTMLTable table = new HTMLTable(1, 1, 3);
		table.getHeaderRow(0).setStyleClass("tdtitle");
		table.getHeaderRow(0).setCellValues(new Object[] { "Station", "Day", "A & B" });
		table.getTableStyle().textStyle.setTextAlign("center");

		HTMLTableRow first = table.getBodyRow(0);
		first.getCell(0).setValue("<b>505</b>");
		first.getCell(1).setValue(new HTMLAnchor("505_20240101.html?a=1&b=\"2\"", "Ok: 3 <files>"));
		first.getCell(2).setStyleClass("error");
		first.getCell(2).getCellStyle().textStyle.setTextAlign("right");
		first.getCell(2).setValue(7);

		// setColSpan with 0 and 3 turns the row into a single cell spanning all three columns, as
		// the expected colspan shows.
		HTMLTableRow title = table.addBodyRow();
		title.setStyleClass("Title1");
		title.getRowStyle().textStyle.noWrap();
		title.setColSpan(0, 3, "Station 'A'");

		HTMLTableRow last = table.addBodyRow();
		HTMLObjectList list = new HTMLObjectList();
		list.addHTML(new HTMLAnchor("raw/st1/a.dat", "/data/st1/a.dat"));
		list.addText(" [512 bytes]");
		last.getCell(0).setValue(list);
		// A null value renders as an empty cell, and the third cell, never set, is empty as well.
		last.getCell(1).setValue(null);

		StringWriter out = new StringWriter();
		PrintWriter pw = new PrintWriter(out);
		HTMLRenderer.render(pw, table);
		pw.flush();

		// Every line ends with the platform line separator, the last one included, hence the
		// trailing empty string.
		assertEquals(String.join(System.lineSeparator(),
				"<table style=\"text-align: center;\">",
				"<thead>",
				"<tr class=\"tdtitle\"><th>Station</th><th>Day</th><th>A &amp; B</th></tr>",
				"</thead>",
				"<tbody>",
				"<tr><td>&lt;b&gt;505&lt;/b&gt;</td>"
						+ "<td><a href=\"505_20240101.html?a=1&amp;b=&quot;2&quot;\">Ok: 3 &lt;files&gt;</a></td>"
						+ "<td class=\"error\" style=\"text-align: right;\">7</td></tr>",
				"<tr class=\"Title1\" style=\"white-space: nowrap;\"><td colspan=\"3\">Station &#39;A&#39;</td></tr>",
				"<tr><td><a href=\"raw/st1/a.dat\">/data/st1/a.dat</a> [512 bytes]</td><td></td><td></td></tr>",
				"</tbody>",
				"</table>",
				""), out.toString());
	}
}
