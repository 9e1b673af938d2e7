/*
 * Reads the shared example vehicle XML with VehicleXMLParser and checks its id, time, lane, speed
 * and axle figures, then shows that setDateTimeFormat changes the patterns used to read the date
 * and time elements.
 */
package com.wellalin.traffic.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VehicleXMLParserTest {

	/** The example that WIMShot's XML device and DummyCamera read, and the device's time format. */
	@Test
	void readsTheExampleAndASetTimeFormat(@TempDir Path dir) throws Exception {
		Vehicle veh = new VehicleXMLParser().parseVehicle(new File("examples/wimshot/vehicles/vehicle1.xml"));
		assertEquals(42, veh.getId());
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 14, 30, 15, 250).getTimeInMillis(), veh.getTime());
		assertEquals(1, veh.getLane());
		assertEquals(92.5, veh.getSpeed());
		assertEquals(5, veh.numberOfAxles());
		assertEquals(13.6, veh.wheelBase(), 1e-9);
		// getAxleOffset(2) is the distance of the third axle from the first, the sum of the two
		// spacings before it: 4.6 + 1.3 = 5.9.
		assertEquals(4.6 + 1.3, veh.getAxleOffset(2), 1e-9);
		assertEquals(32.1, veh.grossMass(), 1e-9);

		File file = dir.resolve("v.xml").toFile();
		Files.writeString(file.toPath(), "<vehicle><date>2024-03-05</date><time>14:30:15</time>"
				+ "<axles><axle mass=\"5\" spacing=\"0\"/></axles></vehicle>");
		VehicleXMLParser parser = new VehicleXMLParser();
		// The patterns are set before parseVehicle is called; they have no milliseconds field, so
		// the expected time below uses 0 ms.
		parser.setDateTimeFormat("yyyy-MM-dd", "HH:mm:ss");
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 14, 30, 15, 0).getTimeInMillis(), parser.parseVehicle(file).getTime());
	}
}
