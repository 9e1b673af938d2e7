/*
 * Turns one vehicle XML file into a Vehicle by loading it into a DOM tree, sizing the vehicle from
 * its axle elements and then filling each field from the first element of that name. The date and
 * time texts are joined with a space and parsed by one SimpleDateFormat, which setDateTimeFormat
 * can swap for other patterns before parsing.
 */
package com.wellalin.traffic.common;

import java.io.File;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a vehicle XML file, one vehicle a file, as written by
 * com.wellalin.traffic.filters.VehicleXMLWriter:
 * <pre>
 * &lt;vehicle&gt;
 *   &lt;id&gt;42&lt;/id&gt;
 *   &lt;date&gt;2024-03-05&lt;/date&gt;
 *   &lt;time&gt;14:30:15.250&lt;/time&gt;
 *   &lt;lane&gt;1&lt;/lane&gt;
 *   &lt;class&gt;9&lt;/class&gt;
 *   &lt;speed&gt;92.5&lt;/speed&gt;            km/h
 *   &lt;length&gt;17.8&lt;/length&gt;          m
 *   &lt;vendorstatus&gt;0&lt;/vendorstatus&gt;
 *   &lt;images&gt;2&lt;/images&gt;
 *   &lt;axles&gt;
 *     &lt;axle mass="5.2" spacing="0.0"/&gt;   t, m from the axle in front
 *     &lt;axle mass="7.9" spacing="4.6"/&gt;
 *   &lt;/axles&gt;
 * &lt;/vehicle&gt;
 * </pre>
 * Date and time are UTC, by default as yyyy-MM-dd and HH:mm:ss.SSS. A missing element leaves
 * its value 0; the vehicle has as many axles as there are axle elements.
 */
public class VehicleXMLParser {

	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
	public static final String DEFAULT_TIME_FORMAT = "HH:mm:ss.SSS";

	/**
	 * Combined pattern, because parseVehicle joins the two element texts with one space before
	 * parsing them together.
	 */
	private SimpleDateFormat dateTimeFormat = TimeUtils.simpleDateFormat(DEFAULT_DATE_FORMAT + " " + DEFAULT_TIME_FORMAT);

	/** Sets the patterns (SimpleDateFormat) of the date and time elements. */
	public void setDateTimeFormat(String dateFormat, String timeFormat) {
		dateTimeFormat = TimeUtils.simpleDateFormat(dateFormat + " " + timeFormat);
	}

	public Vehicle parseVehicle(File file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		// Collects axle elements at any depth in document order; that order becomes the axle
		// index, and the Vehicle is sized to their count before any field is set.
		NodeList axles = root.getElementsByTagName("axle");
		Vehicle result = new Vehicle(axles.getLength());
		for (int i = 0; i < axles.getLength(); i++) {
			Element axle = (Element) axles.item(i);
			// An axle without a numeric mass or spacing makes parseDouble throw, which ends the
			// whole parse.
			result.getAxle(i).setMass(Double.parseDouble(axle.getAttribute("mass")));
			result.getAxle(i).setSpacing(Double.parseDouble(axle.getAttribute("spacing")));
		}
		result.setId(Long.parseLong(text(root, "id", "0")));
		String date = text(root, "date", null);
		// The timestamp is set only when a date element exists; a date without a time element
		// leaves just the date and a space, which the default combined pattern rejects with a
		// ParseException.
		if (date != null) {
			result.setTime(dateTimeFormat.parse(date + " " + text(root, "time", "")).getTime());
		}
		result.setLane(Integer.parseInt(text(root, "lane", "0")));
		result.setVehicleClass(Integer.parseInt(text(root, "class", "0")));
		result.setSpeed(Double.parseDouble(text(root, "speed", "0")));
		result.setLength(Double.parseDouble(text(root, "length", "0")));
		result.setVendorstatus(Integer.parseInt(text(root, "vendorstatus", "0")));
		result.setImg(Integer.parseInt(text(root, "images", "0")));
		return result;
	}

	/** The trimmed text of the first element with that name, or the default without one. */
	private static String text(Element root, String name, String dflt) {
		NodeList nodes = root.getElementsByTagName(name);
		// Matches at any depth, so the first element of that name in document order wins, even a
		// nested one.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : dflt;
	}
}
