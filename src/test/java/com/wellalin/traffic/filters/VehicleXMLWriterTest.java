/*
 * Writes a three-axle Vehicle with VehicleXMLWriter and parses it back with VehicleXMLParser,
 * checking that every field set here survives the round trip; doubles are compared exactly, so the
 * written text must keep every decimal, such as 87.35 and 6.25.
 */
package com.wellalin.traffic.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleXMLParser;

class VehicleXMLWriterTest {

	@Test
	void aWrittenVehicleIsParsedBackTheSame(@TempDir Path dir) throws Exception {
		Vehicle veh = new Vehicle(3);
		// An id above the int maximum of 2147483647 shows that the long id is cut neither on
		// writing nor on reading.
		veh.setId(123456789012L);
		// The time has a millisecond part, so a round trip that kept only whole seconds would fail
		// the time check.
		veh.setTime(1709649015257L);
		veh.setLane(2);
		veh.setVehicleClass(6);
		veh.setSpeed(87.35);
		veh.setLength(12.3);
		veh.setVendorstatus(4);
		veh.setImg(2);
		// Axle 0 gets a mass but no spacing; its spacing is compared as whatever Vehicle starts
		// with.
		veh.getAxle(0).setMass(6.25);
		veh.getAxle(1).setMass(8.1);
		veh.getAxle(1).setSpacing(4.45);
		veh.getAxle(2).setMass(7.9);
		veh.getAxle(2).setSpacing(1.3);

		File file = dir.resolve("2_20240305_143015257_1.xml").toFile();
		new VehicleXMLWriter().printVehicle(file, veh);
		Vehicle back = new VehicleXMLParser().parseVehicle(file);

		assertEquals(veh.getId(), back.getId());
		assertEquals(veh.getTime(), back.getTime());
		assertEquals(veh.getLane(), back.getLane());
		assertEquals(veh.getVehicleClass(), back.getVehicleClass());
		assertEquals(veh.getSpeed(), back.getSpeed());
		assertEquals(veh.getLength(), back.getLength());
		assertEquals(veh.getVendorstatus(), back.getVendorstatus());
		assertEquals(veh.getImg(), back.getImg());
		assertEquals(veh.numberOfAxles(), back.numberOfAxles());
		for (int i = 0; i < veh.numberOfAxles(); i++) {
			assertEquals(veh.getAxle(i).getMass(), back.getAxle(i).getMass());
			assertEquals(veh.getAxle(i).getSpacing(), back.getAxle(i).getSpacing());
		}
	}
}
