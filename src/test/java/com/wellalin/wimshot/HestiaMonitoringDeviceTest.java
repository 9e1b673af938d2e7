/*
 * Runs WIMShot through WIMShotTest.run with the hestia monitoring device format. The device format
 * reads the two records of DATA from a HestiaDevice over TCP, and photos come from a local HTTP
 * server that returns one black JPEG. truck sets up a separate home under the unit name for each
 * run, waits for the one uplinked XML file and parses it. The metric and US runs therefore share
 * the device and the camera but not their output. The US expectations are the metric ones put
 * through the conversion factors.
 */
package com.wellalin.wimshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleXMLParser;

import standins.HestiaDevice;

/** WIMShot's hestia device on the Hestia stand-in's realtime records over TCP, run as main runs it. */
@Timeout(60)
class HestiaMonitoringDeviceTest {

	/** A car on lane 2, then a 3-axle truck on lane 1 (only vehicles of more than 2 axles are trapped without rules). */
	private static final String DATA = "id=007\nlanes=2\n"
			+ "2,2,3,11,2026,6,10,0,0,1,2,2,13,450,90,260,0,0,0,0,0,0,0,0,0,0,7,6,0,0,0,0,0,0,0,0,0,0\n"
			+ "1,1,3,11,2026,6,40,0,0,3,3,5,202,1000,104,410,130,0,0,0,0,0,0,0,0,0,55,75,72,0,0,0,0,0,0,0,0,0\n";

	@TempDir
	Path home;

	/** Runs WIMShot on a home of its own with the device in the given units; returns the uplinked truck. */
	private Vehicle truck(String units, String camera, int port) throws Throwable {
		// One HTTP camera, with both lanes mapped to camera 0, so both vehicles are photographed;
		// the device's port and units go into one config value joined by ';'.
		Path config = WIMShotTest.configure(home.resolve(units), null, "wimshot.numberofcameras=1", "wimshot.camera.0.typeid=http",
				"wimshot.camera.0.source=" + camera, "wimshot.monitoringdevice.format=hestia", "wimshot.monitoringdevice.source=127.0.0.1",
				"wimshot.monitoringdevice.config=port=" + port + ";units=" + units, "wimshot.monitoringdevice.lanecamera.1=0",
				"wimshot.monitoringdevice.lanecamera.2=0");
		Path xml = home.resolve(units).resolve("out/xml/WS1");
		// The run ends as soon as a single XML file exists; an error while listing counts as not
		// yet done.
		WIMShotTest.run(config, () -> {
			try {
				return WIMShotTest.files(xml).size() == 1;
			} catch (Exception e) {
				return false;
			}
		});
		List<Path> uplinked = WIMShotTest.files(xml);
		assertEquals(1, uplinked.size(), uplinked.toString());
		// Uplinked names start with the lane, so '1_' shows that the lane 1 truck went up and not
		// the car on lane 2.
		assertTrue(uplinked.get(0).getFileName().toString().startsWith("1_"), uplinked.toString());
		// Only the trapped truck's photo is kept: one image for one uplink.
		assertEquals(1, WIMShotTest.files(home.resolve(units).resolve("out/img/WS1")).size());
		return new VehicleXMLParser().parseVehicle(uplinked.get(0).toFile());
	}

	@Test
	void theStationsVehiclesArePhotographedAndTheTruckIsUplinkedInMetricAndInUsUnits() throws Throwable {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A new BufferedImage is all black; it is encoded once, and the same bytes are served to
		// every request.
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		HttpServer camera = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		camera.createContext("/", exchange -> {
			// The content length is set to the exact byte count before the body is written.
			exchange.sendResponseHeaders(200, jpeg.size());
			exchange.getResponseBody().write(jpeg.toByteArray());
			exchange.close();
		});
		camera.start();
		File data = Files.writeString(home.resolve("hestia.txt"), DATA).toFile();
		String url = "http://127.0.0.1:" + camera.getAddress().getPort() + "/camera.jpg";
		// Port 0 lets the device take a free port, read back with getLocalPort; the socket is
		// closed after both runs.
		try (ServerSocket device = HestiaDevice.start(data, 0, true)) {
			Vehicle metric = truck("metric", url, device.getLocalPort());
			assertEquals(3, metric.getId());
			assertEquals(1, metric.getLane());
			assertEquals(3, metric.numberOfAxles());
			assertEquals(104.0, metric.getSpeed());
			assertEquals(10.0, metric.getLength());
			// each axle its own weight, in tonnes
			assertEquals(List.of(5.5, 7.5, 7.2), List.of(metric.getAxle(0).getMass(), metric.getAxle(1).getMass(), metric.getAxle(2).getMass()));
			// The first axle has spacing 0; the next ones stand 4.1 m and 1.3 m behind.
			assertEquals(List.of(0.0, 4.1, 1.3), List.of(metric.getAxle(0).getSpacing(), metric.getAxle(1).getSpacing(), metric.getAxle(2).getSpacing()));

			// units=us converts every value the same way, the first axle's weight too
			Vehicle us = truck("us", url, device.getLocalPort());
			// 104 mph × 1.609344 = 167.4 km/h.
			assertEquals(104 * 1.609344, us.getSpeed(), 0.001);
			// 1000 × 0.0254 × 12 / 10 = 30.48 m, that is 100 ft at 0.3048 m per foot.
			assertEquals(1000 * 0.0254 * 12 / 10, us.getLength(), 0.001);
			// Masses are divided by 2.205: 5.5 / 2.205 ≈ 2.494.
			assertEquals(5.5 / 2.205, us.getAxle(0).getMass(), 0.001);
			assertEquals(7.2 / 2.205, us.getAxle(2).getMass(), 0.001);
			// 41 × 0.3048 ≈ 12.497 m.
			assertEquals(41 * 0.0254 * 12, us.getAxle(1).getSpacing(), 0.001);
		} finally {
			// The camera server is stopped at once, even when an assertion has failed.
			camera.stop(0);
		}
	}
}
