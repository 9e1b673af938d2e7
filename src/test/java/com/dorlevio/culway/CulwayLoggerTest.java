package com.dorlevio.culway;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;

/**
 * The realtime Culway driver (WIMShot's culway device) reading what the station sends on its
 * serial line: the serial library hands it the bytes through serialEvent.
 */
class CulwayLoggerTest {

	private final CulwayLogger logger = new CulwayLogger();
	private final List<Vehicle> vehicles = new ArrayList<>();

	CulwayLoggerTest() {
		logger.setReceiver(new VehicleFilter() {
			@Override
			public boolean doFilter(Vehicle veh) {
				vehicles.add(veh);
				return true;
			}
		});
	}

	/** The station's text arrives (with the parity bit set on some characters, and BELs). */
	private void receive(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		for (byte b : text.getBytes(StandardCharsets.US_ASCII))
			bytes.write(b == 17 || i++ % 3 != 0 ? b : b | 0x80);
		logger.in = new ByteArrayInputStream(bytes.toByteArray());
		logger.serialEvent();
	}

	private static double[] axles(Vehicle veh, boolean masses) {
		double[] result = new double[veh.numberOfAxles()];
		for (int i = 0; i < result.length; i++)
			result[i] = masses ? veh.getAxle(i).getMass() : veh.getAxle(i).getSpacing();
		return result;
	}

	@Test
	void vehicleRecordsBecomeVehiclesWithTheDetectorSpacing() throws Exception {
		receive("\u0007$ 7 2 2026-12-14 08:00:04.50 9 400 3 144 52 5800 7600 7700\r\n$ 8 1 2026-12-14 08:00:09.10 1 360 2 97 820 760\r\n");

		assertEquals(2, vehicles.size());
		Vehicle truck = vehicles.get(0);
		assertEquals(7, truck.getId());
		assertEquals(2, truck.getLane());
		assertEquals(9, truck.getVehicleClass());
		assertEquals(1797235204500L, truck.getTime());
		// 10 m between the detectors in 400 ms: 25 m/s
		assertEquals(90.0, truck.getSpeed());
		assertArrayEquals(new double[] {0, 3.6, 1.3}, axles(truck, false));
		assertArrayEquals(new double[] {5.8, 7.6, 7.7}, axles(truck, true));
		assertEquals(4.9, truck.getLength(), 1e-9);
		assertEquals(100.0, vehicles.get(1).getSpeed());
		assertArrayEquals(new double[] {0, 2.694}, axles(vehicles.get(1), false));
	}

	@Test
	void ddlBlocksGiveTheirMessagesVehicleOrOneRebuiltFromTheRawData() throws Exception {
		receive(String.join("\r\n", "% 3 3", "0 160 208", "327 487 535", "100 100 100", "300 , 320, 180; A1", "380 , 400, 250; A2",
				"370 , 390, 240; A3", "$ 4 2 2026-12-14 08:00:12.00 3 327 3 160 48 5000 7300 7000", "\u0011"));
		receive(String.join("\r\n", "% 2 2", "0 110", "300 410", ",FLAGS 04", "100 100 100", "180 , 190, 150; A1", "170 , 180, 140; A2",
				"S1 < >< > NNCHVL", "\u0011"));

		assertEquals(2, vehicles.size());
		assertEquals(4, vehicles.get(0).getId());
		assertArrayEquals(new double[] {5.0, 7.3, 7.0}, axles(vehicles.get(0), true));
		// from the raw data: 10 m in 300 ms, the S1 gap of 110 ms, 10 kg a strain count above the quiescent level
		Vehicle rescued = vehicles.get(1);
		assertEquals(120.0, rescued.getSpeed());
		assertArrayEquals(new double[] {0, 3.667}, axles(rescued, false));
		assertArrayEquals(new double[] {2.2, 1.9}, axles(rescued, true));
		assertEquals(0, rescued.getLane());
	}

	@Test
	void theStationHeaderGivesTheStationIdAndABadRecordIsPassedBy() throws Exception {
		receive("\r\n\r\nCULWAY WIM V4.1\r\n* SC=HW1 NB, SITE=Bass Hwy km 12, LANES=2\r\n");
		assertEquals("HW1", logger.getStationId());

		receive("$ 9 1 2026-12-14 08:00:01.25 1 360 2 97\r\n");
		receive("$ 10 1 2026-12-14 08:00:02.25 1 360 1 820\r\n");
		assertEquals(1, vehicles.size());
		assertEquals(10, vehicles.get(0).getId());
	}
}
