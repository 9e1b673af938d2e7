/*
 * Reads a station XML file into TrafficMonitoringStation objects with the JDK's DOM parser. Each
 * station element's lanes attribute sizes the station, and its other attributes and child elements
 * fill in the rest. The stations go into the returned list and, when a StationList is given, into
 * it as well. parse is the path-based form; it keeps only the StationList and drops the returned
 * list.
 */
package com.wellalin.traffic.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a station XML file. The layout (all but clientid may be left out):
 * <pre>
 * &lt;stations&gt;
 *   &lt;station clientid="ST1" id="101" lanes="2"&gt;
 *     &lt;description&gt;Northbound, 200 m north of Elm St&lt;/description&gt;
 *     &lt;road&gt;Main St&lt;/road&gt;
 *     &lt;city&gt;Springfield&lt;/city&gt;
 *   &lt;/station&gt;
 *   ...
 * &lt;/stations&gt;
 * </pre>
 * clientid is the id the polling system and WIMShot know the station by; lanes gives the station
 * one logging position per lane; the city is its primary region. Stations keep the file's order.
 */
public class SiteXMLParser {

	/** Reads the stations of the file into the list. */
	public void parse(String path, StationList into) throws Exception {
		read(new File(path), into);
	}

	/**
	 * Reads the stations of the file, in its order, and adds them to the list when one is given.
	 */
	public List<TrafficMonitoringStation> read(File file, StationList into) throws Exception {
		// Parse errors, unreadable files and bad numbers all leave this method as exceptions. When
		// a bad number stops the loop, the stations read before it are already in into.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		List<TrafficMonitoringStation> result = new ArrayList<TrafficMonitoringStation>();
		// This searches all descendants, so station elements nested anywhere below the root are
		// read, in document order.
		NodeList nodes = root.getElementsByTagName("station");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			// A missing lanes attribute gives 0 and so a station with no logging positions.
			TrafficMonitoringStation station = new TrafficMonitoringStation(intAttribute(e, "lanes"));
			// A missing clientid gives the empty string, not null.
			station.setClientID(e.getAttribute("clientid"));
			station.setId(intAttribute(e, "id"));
			station.setDescription(childText(e, "description"));
			station.setRoad(childText(e, "road"));
			station.setCity(childText(e, "city"));
			result.add(station);
			if (into != null) {
				into.add(station);
			}
		}
		return result;
	}

	private static int intAttribute(Element e, String name) {
		String value = e.getAttribute(name);
		// DOM returns "" for a missing attribute, which is read as 0. Surrounding spaces are
		// allowed; any other text throws NumberFormatException.
		return value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	/** The trimmed text of the first child element with that name, or null without one. */
	private static String childText(Element e, String name) {
		NodeList nodes = e.getElementsByTagName(name);
		// This also searches deeper descendants, not only direct children. A missing element gives
		// null, while an empty one gives "".
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}
}
