package com.mibevia.tirtl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.CommandHelpItem;
import com.wellalin.pollingsystem.PollingHome;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfigFileReader;
import com.wellalin.pollingsystem.db.LoggerPriorityEnum;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;

import standins.TirtlDevice;

/** The tirtl driver against the TIRTL sensor stand-in: polled (ping), as the console uses it, and its vehicle stream. */
@Timeout(30)
class TirtlLoggerTest {

	@TempDir
	Path home;
	private PollingHome tps;
	private TirtlDevice device;

	@BeforeEach
	void startDevice() throws Exception {
		tps = new PollingHome(home);
		device = TirtlDevice.start(0, Files.writeString(home.resolve("vehicles.csv"), TirtlNetPollingTest.VEHICLES).toFile(), "tps", "secret", 20);
	}

	@AfterEach
	void stopDevice() throws Exception {
		// Stopping the device after each test means the next test's startDevice gets a new port
		// and a new copy of the data.
		device.stop();
	}

	private String row(String device, String password) {
		return PollingHome.row(device, "tirtl", "X", "X", this.device.getPort(), "X", "tps", password, "ping");
	}

	@Test
	void pollPingsTheSensorWithItsLoginAndAWrongPasswordFails() throws Exception {
		// A wrong password does not change the exit code: the run still returns 0, and the failure
		// shows only in the day log.
		assertEquals(0, tps.run(tps.config("", row("TIRTL1", "secret"), row("BAD", "wrong")), 1));

		List<String> log = tps.dayLog();
		// The number after the device ID follows the row order, so TIRTL1 is 1 and BAD is 2.
		assertTrue(log.contains("TIRTL1 1,1,pinging,successful"), log.toString());
		assertTrue(log.contains("BAD 2,1,pinging,failed"), log.toString());
	}

	/** What the console's info, remote help, remote and dir get from the driver. */
	@Test
	void infoGivesTheSensorsClockAndRemoteHelpItsCommands() throws Exception {
		// Reads the config the same way the poll would, at normal priority, so the logger is
		// connected from a real polling entry for TIRTL1.
		TrafficLoggerPollingEntry entry = new TrafficLoggerPollingSystemConfigFileReader()
				.read(home.toFile(), tps.config("", row("TIRTL1", "secret")), LoggerPriorityEnum.normal).getDeviceConfiguration().getByDeviceID("TIRTL1");
		TirtlLogger logger = new TirtlLogger();
		logger.connect(entry);
		try {
			// The sensor sends its clock to the second.
			long time = logger.getLoggerStatus().currentTime;
			// The 3000 ms margin covers the whole-second clock plus the time the test itself
			// takes.
			assertTrue(Math.abs(System.currentTimeMillis() - time) < 3000, "" + time);
			List<CommandHelpItem> help = new ArrayList<>();
			logger.getExtendedCommandHelp(help);
			// Six extended commands are expected; an unknown name gives null rather than an
			// exception, and getDataFilesWaiting throws with a fixed message.
			assertEquals(6, help.size());
			assertEquals(null, logger.runExtendedCommand(new String[] { "nosuch" }, null));
			assertEquals("Function not available: getDataFilesWaiting", assertThrows(Exception.class, () -> logger.getDataFilesWaiting(false)).getMessage());
		} finally {
			logger.disconnect();
		}
	}

	@Test
	void vehiclesArriveAsTheSensorPushesThem() throws Exception {
		TirtlLogger logger = new TirtlLogger();
		// Connecting by address and port needs no polling entry, so login must be called by hand
		// before startVehicles.
		logger.connect("127.0.0.1", device.getPort());
		LinkedBlockingQueue<Vehicle> seen = new LinkedBlockingQueue<>();
		try {
			logger.login("tps", "secret");
			// The filter serves as the vehicle callback: every pushed vehicle goes into the queue,
			// and add on an unbounded LinkedBlockingQueue returns true.
			logger.startVehicles(new VehicleFilter() {
				public boolean doFilter(Vehicle veh) {
					return seen.add(veh);
				}
			});
			// Discards the first vehicle; each poll waits at most 5 s and returns null on timeout,
			// so the asserts below would then fail.
			seen.poll(5, TimeUnit.SECONDS);
			// The second vehicle: lane 2 the other way, speed unsigned, its axle spacings in metres.
			Vehicle veh = seen.poll(5, TimeUnit.SECONDS);
			assertEquals(2, veh.getId());
			assertEquals(2, veh.getLane());
			// Row 2 of VEHICLES gives this: speed -90.25 becomes 90.25, WB 6500 mm becomes 6.5 m,
			// with 3 axles and class 2.
			assertEquals(90.25, veh.getSpeed());
			assertEquals(3, veh.numberOfAxles());
			assertEquals(6.5, veh.wheelBase(), 1e-9);
			assertEquals(2, veh.getVehicleClass());
			// The data holds only times of day, so the timestamp is checked to lie within 24 hours
			// of now rather than against an exact value.
			assertTrue(Math.abs(System.currentTimeMillis() - veh.getTime()) < 24 * 3600 * 1000L);
		} finally {
			logger.disconnect();
		}
	}

	@Test
	void aCommandTheSensorRefusesGivesItsError() throws Exception {
		TirtlLogger logger = new TirtlLogger();
		logger.connect("127.0.0.1", device.getPort());
		try {
			// Without a login the device refuses the command; the exception carries the device's
			// error id 2, its text and the command that was sent.
			TirtlException ex = assertThrows(TirtlException.class, () -> logger.getDateTime());
			assertEquals(2, ex.getId());
			assertEquals("not logged in", ex.getMessage());
			assertEquals("get date", ex.getInputCommand());
		} finally {
			logger.disconnect();
		}
	}
}
