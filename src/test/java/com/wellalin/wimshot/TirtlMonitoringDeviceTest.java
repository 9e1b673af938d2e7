/*
 * Runs WIMShot with the tirtl format against a TirtlDevice that serves TirtlNetPollingTest's
 * vehicle rows behind a login, with no cameras and a single trap rule of five or more axles. The
 * port, user name and password reach WIMShot only through the config lines built here.
 */
package com.wellalin.wimshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleXMLParser;

import standins.TirtlDevice;

/** WIMShot on a TIRTL sensor (the stand-in): port and login from the config, the pushed vehicles uplinked. */
@Timeout(60)
class TirtlMonitoringDeviceTest {

	@TempDir
	Path home;

	@Test
	void vehiclesTheSensorPushesAreTrappedAndUplinked() throws Throwable {
		Path data = Files.writeString(home.resolve("vehicles.csv"), com.mibevia.tirtl.TirtlNetPollingTest.VEHICLES);
		// Port 0 asks for a free port, and getPort returns the one taken; the user name and
		// password given here match those in the config below.
		TirtlDevice device = TirtlDevice.start(0, data.toFile(), "tps", "secret", 50);
		try {
			// Rule class 2 is for five or more axles; the assertions below expect only vehicle 3
			// to meet it.
			Path config = WIMShotTest.configure(home, "<rule class=\"2\"><condition field=\"axles\" min=\"5\"/></rule>",
					"wimshot.numberofcameras=0", "wimshot.monitoringdevice.format=tirtl", "wimshot.monitoringdevice.source=127.0.0.1",
					"wimshot.monitoringdevice.config=port=" + device.getPort(),
					"wimshot.monitoringdevice.username=tps", "wimshot.monitoringdevice.password=secret");
			Path xml = home.resolve("out/xml/WS1");
			WIMShotTest.run(config, () -> {
				try {
					// Waiting for at least two files means the run lasts past the first upload.
					return WIMShotTest.files(xml).size() >= 2;
				} catch (Exception e) {
					return false;
				}
			});

			// Only vehicle 3 (5 axles) is trapped, once each time round the sensor's data.
			List<Path> uplinked = WIMShotTest.files(xml);
			assertTrue(uplinked.size() >= 2);
			for (Path p : uplinked) {
				Vehicle veh = new VehicleXMLParser().parseVehicle(p.toFile());
				assertEquals(3, veh.getId());
				assertEquals(1, veh.getLane());
				assertEquals(101.0, veh.getSpeed());
				assertEquals(12.4, veh.wheelBase(), 1e-9);
			}
			// The log names the device by the description that configure writes.
			assertTrue(WIMShotTest.dayLog(home).contains("controller Starting traffic monitoring device: 'test device' at WS1"));
		} finally {
			// The device stops even when the run or an assertion fails.
			device.stop();
		}
	}
}
