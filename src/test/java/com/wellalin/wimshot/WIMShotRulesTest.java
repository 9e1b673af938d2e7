/*
 * Checks pieces of WIMShot without a full run: TrapManager's choice of trap with and without a
 * rules file, WaitingEvents reusing its slots, ImageTools cutting quadrants from a photo, the
 * option listing for each device type, and CommPortTester finding a port made by a pair of linked
 * pseudo-terminals.
 */
package com.wellalin.wimshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.wimshot.systest.CommPortTester;

class WIMShotRulesTest {

	/**
	 * Builds a vehicle with equal axle masses, so the gross mass is axles × axleMass; no spacings
	 * are set.
	 */
	private static Vehicle vehicle(int lane, int axles, double axleMass, double speed, int vehicleClass) {
		Vehicle result = new Vehicle(axles);
		for (int i = 0; i < axles; i++)
			result.getAxle(i).setMass(axleMass);
		result.setLane(lane);
		result.setSpeed(speed);
		result.setVehicleClass(vehicleClass);
		return result;
	}

	@Test
	void trapsAreTheFirstMatchingRuleOrWithoutRulesTheClassOfVehiclesOfMoreThanTwoAxles(@TempDir Path dir) throws Exception {
		TrapManager none = new TrapManager();
		// traps.xml does not exist yet, so this manager has no rules: a vehicle of more than two
		// axles is trapped under its own class, 9 here, and a two-axle one is not trapped.
		none.init(null, dir.resolve("traps.xml").toFile());
		assertEquals(9, none.trap(vehicle(1, 5, 6, 90, 9)));
		assertEquals(TrapManager.TRAP_NONE, none.trap(vehicle(1, 2, 1, 90, 2)));

		// The rules file is written only now and is read by a new manager.
		Path traps = Files.writeString(dir.resolve("traps.xml"), "<rules><rule class=\"1\"><condition field=\"gvw\" min=\"40\"/></rule>"
				+ "<rule class=\"2\"><condition field=\"speed\" min=\"100\"/></rule></rules>");
		TrapManager rules = new TrapManager();
		rules.init(null, traps.toFile());
		// 5 × 9 = 45 t meets rule 1, which wins even though 110 km/h also meets rule 2.
		assertEquals(1, rules.trap(vehicle(1, 5, 9, 110, 9)));
		// A two-axle vehicle of 2 t at 110 km/h meets only rule 2.
		assertEquals(2, rules.trap(vehicle(1, 2, 1, 110, 2)));
		// 30 t at 90 km/h meets neither rule; once rules exist, having more than two axles no
		// longer traps a vehicle by its class.
		assertEquals(TrapManager.TRAP_NONE, rules.trap(vehicle(1, 5, 6, 90, 9)));
	}

	@Test
	void aReusedEventSlotCarriesTheTrapOfItsNewVehicle() {
		// Each store is pulled straight away, so seven vehicles pass through a WaitingEvents of
		// size 10, and each pull must show its own vehicle's trap, not an earlier one.
		WaitingEvents waiting = new WaitingEvents(10);
		for (int trap = 1; trap <= 7; trap++) {
			waiting.store("WS1", vehicle(2, 3, 5, 90, 6), trap, new Image[0]);
			assertEquals(trap, waiting.pull().getFirstTrapId());
		}
		// With every event pulled, pull returns null.
		assertEquals(null, waiting.pull());
	}

	@Test
	void quadrantClipsOfOnePhotoAreEachTheirOwnQuarterAndLeaveThePhoto() throws Exception {
		BufferedImage photo = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Color[] quarters = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW }; // upper left, upper right, bottom right, bottom left
		int[][] corners = { { 0, 0 }, { 100, 0 }, { 100, 50 }, { 0, 50 } };
		Graphics2D g = photo.createGraphics();
		for (int q = 0; q < 4; q++) {
			g.setColor(quarters[q]);
			g.fillRect(corners[q][0], corners[q][1], 100, 50);
		}
		g.dispose();
		ImageTools tools = new ImageTools();
		// The clips are requested out of order, so each one can depend only on its quadrant
		// number.
		for (int q : new int[] { 3, 1, 2, 0 }) {
			BufferedImage clip = tools.getQuadrant(photo, q);
			assertEquals(100, clip.getWidth());
			assertEquals(50, clip.getHeight());
			// Both corners of each 100 × 50 clip carry its quarter's colour, so the clip is
			// neither shifted nor cut across quarters.
			assertEquals(quarters[q].getRGB(), clip.getRGB(0, 0));
			assertEquals(quarters[q].getRGB(), clip.getRGB(99, 49));
		}
		// The source photo still has its four colours, so clipping leaves it unchanged.
		for (int q = 0; q < 4; q++)
			assertEquals(quarters[q].getRGB(), photo.getRGB(corners[q][0] + 1, corners[q][1] + 1));
	}

	@Test
	void deviceTypeConfigOptionsListTheKeysOfTheDeviceAndRefuseAnUnknownOne() throws Exception {
		// Each option is printed as its key, then its label in brackets with its type when it is
		// not a plain string, then its default, one option per line.
		assertEquals("timeformat (Time format) default HH:mm:ss.SSS" + System.lineSeparator()
				+ "deleteafterread (Delete after reading, boolean) default true" + System.lineSeparator(),
				WIMShot.getDeviceTypeConfigOptions("transmetricxml").toString());
		// A known device with no options gives an empty listing; an unknown one throws.
		assertEquals("", WIMShot.getDeviceTypeConfigOptions("transmetricrandom").toString());
		assertThrows(Exception.class, () -> WIMShot.getDeviceTypeConfigOptions("nosuchdevice"));
	}

	@Test
	void commPortTesterListsThePortNamedToTheSerialLibrary(@TempDir Path dir) throws Exception {
		// Skipped unless socat can make the pair of linked pseudo-terminals.
		org.junit.jupiter.api.Assumptions.assumeTrue(WIMShotTest.onPath("socat"), "socat is not installed");
		Path port = dir.resolve("ttyWS0");
		Process pair = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + dir.resolve("ttyWS1")).start();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// Waits up to 10 s for socat to create the link.
			for (long end = System.currentTimeMillis() + 10000; !Files.exists(port) && System.currentTimeMillis() < end;)
				Thread.sleep(20);
			// The serial library looks for ports under the names in this property.
			System.setProperty("gnu.io.rxtx.SerialPorts", port.toString());
			System.setOut(new PrintStream(printed, true));
			// Runs CommPortTester until it reports one port found, for up to 10 s, clearing the
			// buffer before each run so only the last run's output is left.
			for (long end = System.currentTimeMillis() + 10000; !printed.toString().contains("1 FOUND") && System.currentTimeMillis() < end; Thread.sleep(50)) {
				printed.reset();
				CommPortTester.main(new String[0]);
			}
		} finally {
			// Standard output and the system property are shared by the whole JVM, so both are
			// restored whatever happens.
			System.setOut(out);
			System.clearProperty("gnu.io.rxtx.SerialPorts");
			pair.destroy();
		}
		// Line separators are turned into newlines, so the expected text holds on any platform.
		assertEquals("PORT TEST\nFound port: " + port + " 1\n1 FOUND\n", printed.toString().replace(System.lineSeparator(), "\n"));
	}
}
