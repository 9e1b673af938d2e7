/*
 * Parses a rule file into a DOM tree, builds one Rule per rule element and one Condition per
 * condition element, and appends them to the given list in document order. Each condition's field
 * name becomes a getter on Vehicle, and an absent bound becomes an infinity so the range stays
 * open on that side.
 */
package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.util.function.ToDoubleFunction;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a rule file (WIMShot's traps.xml). The layout:
 * <pre>
 * &lt;rules&gt;
 *   &lt;rule class="1"&gt;
 *     &lt;condition field="gvw" min="44"/&gt;
 *   &lt;/rule&gt;
 *   &lt;rule class="2"&gt;
 *     &lt;condition field="axles" min="3"/&gt;
 *     &lt;condition field="speed" min="100"/&gt;
 *   &lt;/rule&gt;
 * &lt;/rules&gt;
 * </pre>
 * Rules are tried in the file's order; a vehicle gets the class of the first rule whose
 * conditions all hold. A condition holds when the field lies within min and max (both inclusive;
 * either may be left out). Fields: axles (number of), lane, class (the vehicle's own class),
 * speed (km/h), length (m), wheelbase (m), gvw (gross mass, t).
 */
public class UDVClassXMLReader {

	/** Adds the rules of the file to the list. */
	public void read(String path, UDVClassScheme scheme, UDVClassRuleList rules) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
		// Rules are appended after any already in the list, so reading a second file adds rules of
		// lower priority.
		NodeList ruleNodes = root.getElementsByTagName("rule");
		for (int i = 0; i < ruleNodes.getLength(); i++) {
			Element ruleElement = (Element) ruleNodes.item(i);
			// A rule without a numeric class attribute throws NumberFormatException.
			UDVClassRuleList.Rule rule = new UDVClassRuleList.Rule(Integer.parseInt(ruleElement.getAttribute("class").trim()));
			NodeList conditionNodes = ruleElement.getElementsByTagName("condition");
			for (int j = 0; j < conditionNodes.getLength(); j++) {
				Element c = (Element) conditionNodes.item(j);
				// For min="3" with no max, the condition becomes 3 to positive infinity, so any
				// vehicle with 3 or more axles passes.
				rule.conditions.add(new UDVClassRuleList.Condition(
						field(c.getAttribute("field")),
						bound(c.getAttribute("min"), Double.NEGATIVE_INFINITY),
						bound(c.getAttribute("max"), Double.POSITIVE_INFINITY)));
			}
			rules.add(rule);
		}
	}

	private static ToDoubleFunction<Vehicle> field(String name) {
		switch (name.trim()) {
		case "axles":
			return Vehicle::numberOfAxles;
		case "lane":
			return Vehicle::getLane;
		case "class":
			return Vehicle::getVehicleClass;
		case "speed":
			return Vehicle::getSpeed;
		case "length":
			return Vehicle::getLength;
		case "wheelbase":
			return Vehicle::wheelBase;
		case "gvw":
			return Vehicle::grossMass;
		default:
			// An unknown field aborts the read; rules completed before it stay in the list.
			throw new IllegalArgumentException("Unknown field in rule condition: '" + name + "'");
		}
	}

	private static double bound(String value, double none) {
		return value.isEmpty() ? none : Double.parseDouble(value.trim());
	}
}
