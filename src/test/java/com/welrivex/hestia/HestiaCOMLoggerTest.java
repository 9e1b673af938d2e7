/*
 * Checks that HestiaCOMLogger.serialEvent reads records from its public in stream, decodes them,
 * and hands each vehicle to the filter kept in its private listener field. No connect is made, so
 * a helper puts a list-appending filter into that field by reflection. Each test then sets a
 * stream and calls serialEvent once per batch. The first test sends two CRLF-ended records back to
 * back; the second shows that a failed decode throws and does not spoil the next call.
 */
package com.welrivex.hestia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;

/** The serial Hestia feed's framing: a record as the TCP feed sends it decodes to the same vehicle. */
class HestiaCOMLoggerTest {

	/** A serial logger that hands each vehicle it decodes to the list. */
	static HestiaCOMLogger loggerInto(List<Vehicle> got) throws Exception {
		HestiaCOMLogger logger = new HestiaCOMLogger();
		// The field is reached by reflection because nothing else sets it without a connect;
		// doFilter reports what ArrayList.add returns, which is always true.
		Field listener = HestiaCOMLogger.class.getDeclaredField("listener");
		listener.setAccessible(true);
		listener.set(logger, new VehicleFilter() {
			public boolean doFilter(Vehicle veh) {
				return got.add(veh);
			}
		});
		return logger;
	}

	@Test
	void aSerialRecordKeepsAllItsFieldsAndSpacesAndLineEndsAreDropped() throws Exception {
		List<Vehicle> got = new ArrayList<>();
		HestiaCOMLogger logger = loggerInto(got);
		String record = "RT <,1,1,3,11,2026,6,40,0,0,3,3,5,202,1000,104,410,130,0,0,0,0,0,0,0,0,0,55,75,72,0,0,0,0,0,0,0,0,10>\r\n";
		// The second record is the first with its last field changed from 10 to 12, so the stream
		// holds two distinct records whose only separator is the CRLF.
		logger.in = new ByteArrayInputStream((record + record.replace(",10>", ",12>")).getBytes(StandardCharsets.US_ASCII));
		logger.serialEvent();

		assertEquals(2, got.size());
		// both records decode: cut two characters short, each would lose its last field and fail
		assertEquals(3, got.get(0).getId());
		// without a connect the logger keeps its own default, US customary units
		assertEquals(104.0 * 1.609344, got.get(0).getSpeed(), 0.001);
		// The axle mass is taken from the second vehicle, so the assertion proves the second
		// record decoded as fully as the first.
		assertEquals(75 / 10.0 / 2.205, got.get(1).getAxle(1).getMass(), 0.001);
	}

	@Test
	void aRecordThatFailsToDecodeLeavesNothingBehindForTheNext() throws Exception {
		List<Vehicle> got = new ArrayList<>();
		HestiaCOMLogger logger = loggerInto(got);
		// the port opened in the middle of a record: its tail does not decode
		logger.in = new ByteArrayInputStream("0,10>\r\n".getBytes(StandardCharsets.US_ASCII));
		// A new stream replaces the one that failed, so the following call proves no leftover text
		// from the broken tail is joined to the next record.
		assertThrows(NoSuchElementException.class, logger::serialEvent);
		logger.in = new ByteArrayInputStream("RT <,1,1,3,11,2026,6,40,0,0,3,3,5,202,1000,104,410,130,0,0,0,0,0,0,0,0,0,55,75,72,0,0,0,0,0,0,0,0,10>\r\n"
				.getBytes(StandardCharsets.US_ASCII));
		logger.serialEvent();
		assertEquals(1, got.size());
	}
}
