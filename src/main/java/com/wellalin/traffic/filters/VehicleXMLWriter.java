/*
 * Serialises one vehicle as XML, printing each element on its own line. The date and time come
 * from a single timestamp and use the parser's default patterns, so a later parse reads the same
 * values back.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleXMLParser;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes a vehicle to its own XML file, in the layout that
 * {@link com.wellalin.traffic.common.VehicleXMLParser} reads (date and time in UTC, in that
 * parser's default formats). The file's folder must exist.
 */
public class VehicleXMLWriter {

	public void printVehicle(File file, Vehicle veh) throws Exception {
		Date time = new Date(veh.getTime());
		// Creates the file or truncates an existing one; a missing folder makes this constructor
		// throw before anything is written.
		PrintWriter pw = new PrintWriter(file, "UTF-8");
		try {
			pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			pw.println("<vehicle>");
			pw.println("  <id>" + veh.getId() + "</id>");
			pw.println("  <date>" + TimeUtils.simpleDateFormat(VehicleXMLParser.DEFAULT_DATE_FORMAT).format(time) + "</date>");
			pw.println("  <time>" + TimeUtils.simpleDateFormat(VehicleXMLParser.DEFAULT_TIME_FORMAT).format(time) + "</time>");
			pw.println("  <lane>" + veh.getLane() + "</lane>");
			pw.println("  <class>" + veh.getVehicleClass() + "</class>");
			// Numbers use Java's default string form, e.g. 92.5 or 17.8, which Double.parseDouble
			// on the reading side accepts.
			pw.println("  <speed>" + veh.getSpeed() + "</speed>");
			pw.println("  <length>" + veh.getLength() + "</length>");
			pw.println("  <vendorstatus>" + veh.getVendorstatus() + "</vendorstatus>");
			pw.println("  <images>" + veh.getImg() + "</images>");
			pw.println("  <axles>");
			for (int i = 0; i < veh.numberOfAxles(); i++) {
				pw.println("    <axle mass=\"" + veh.getAxle(i).getMass() + "\" spacing=\"" + veh.getAxle(i).getSpacing() + "\"/>");
			}
			pw.println("  </axles>");
			pw.println("</vehicle>");
		}
		finally {
			// Closed in finally so the file handle is released even when a getter throws partway
			// through.
			pw.close();
		}
	}
}
