/*
 * Parses the example stations file in two ways. parse fills a StationList that is looked up by
 * client id, and read returns the stations as a list in file order.
 */
package com.wellalin.traffic.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;

class SiteXMLParserTest {

	private static final File EXAMPLE = new File("examples/tps/config/stations.xml");

	/** The polling system's report looks stations up by client id; WIMShot takes the first. */
	@Test
	void theExampleGivesTheStationsByClientIdAndInOrder() throws Exception {
		StationList stations = new StationList();
		// parse takes a path string, while read takes the File itself.
		new SiteXMLParser().parse(EXAMPLE.getAbsolutePath(), stations);

		TrafficMonitoringStation st2 = stations.getSiteFromClientId("ST2");
		assertEquals("ST2", st2.getClientID());
		assertEquals("Highway 7", st2.getRoad());
		assertEquals("Shelbyville", st2.getPrimaryRegionName());
		assertEquals("Eastbound, west of exit 12", st2.getDescription());
		assertEquals(4, st2.getLoggingPositions().size());
		// An id that is not in the file gives null rather than an exception.
		assertNull(stations.getSiteFromClientId("ST9"));

		// The first element is the first station in the file, ST1.
		TrafficMonitoringStation first = new SiteXMLParser().read(EXAMPLE, null).get(0);
		assertEquals("ST1", first.getClientID());
		assertEquals("Main St", first.getRoad());
	}
}
