/*
 * Round-trips traffic file names between fields and text: a name built by create or
 * createTimeless, printed by toString and read back by the String constructor or fromString must
 * give the same station, file ID, start and extension. Names that break the pattern must leave an
 * empty station and no timeless flag.
 */
package geocounts.traffic.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class RawTrafficDataFilenameTest {

	@Test
	void aNameBuiltPrintedAndParsedGivesTheSameFields() {
		// a calendar in another zone still names the UTC minute
		GregorianCalendar start = new GregorianCalendar(TimeZone.getTimeZone("GMT+10"));
		start.setTimeInMillis(1610327100000L); // 2021-01-11T01:05:00Z
		RawTrafficDataFilename name = RawTrafficDataFilename.create("TM_505", start, -24741);
		// Station, start as yyyyMMddHHmm, signed file ID and .TXT are joined by underscores, and
		// the station keeps its own underscore when parsed.
		assertEquals("TM_505_202101110105_-24741.TXT", name.toString());

		RawTrafficDataFilename parsed = new RawTrafficDataFilename(name.toString());
		assertEquals("TM_505", parsed.getStationID());
		assertEquals(-24741, parsed.fileID);
		assertEquals(1610327100000L, parsed.getTime());
		assertFalse(parsed.isTimeless());
		assertEquals(name.toString(), parsed.toString());

		RawTrafficDataFilename relay = new RawTrafficDataFilename();
		relay.fromString("505_202101110105_24741.BIN");
		assertEquals("505", relay.getStationID());
		assertEquals(24741, relay.fileID);
		assertEquals(1610327100000L, relay.getStartDate().getTimeInMillis());
		assertEquals("505_202101110105_24741", relay.toStringNoExt());
		// The .BIN extension read in is printed again, not replaced by .TXT.
		assertEquals("505_202101110105_24741.BIN", relay.toString());

		// TIRTL sets the date fields itself, month 1-based
		RawTrafficDataFilename tirtl = new RawTrafficDataFilename();
		tirtl.setStationID("9");
		tirtl.startDateTime[0] = 2021;
		tirtl.startDateTime[1] = 1;
		tirtl.startDateTime[2] = 11;
		// With only the date set, the start is 2021-01-11 00:00 UTC, 65 minutes before the instant
		// used above.
		assertEquals(1610323200000L, new RawTrafficDataFilename(tirtl.toString()).getTime());

		String timeless = RawTrafficDataFilename.createTimeless("505", WKTimelessFileID.recentpacket).toString();
		assertEquals("505_recentpacket.TXT", timeless);
		RawTrafficDataFilename parsedTimeless = new RawTrafficDataFilename(timeless);
		assertTrue(parsedTimeless.isTimeless());
		assertEquals("505", parsedTimeless.getStationID());
		assertEquals(timeless, parsedTimeless.toString());
	}

	/** GCFFileRegistry filters folders by the station of each name: a foreign name must match no station. */
	@Test
	void aForeignNameIsRefused() {
		// Each name fails one way: no time, a ten-digit time, an empty file ID, text after the
		// extension, a word that is no timeless ID, and no underscore at all.
		for (String foreign : new String[] {"505.TXT", "505_2021011101_1.TXT", "505_202101110105_.TXT",
				"505_202101110105_1.TXT.bak", "505_recentweek.TXT", "polling.log"}) {
			RawTrafficDataFilename name = new RawTrafficDataFilename(foreign);
			assertEquals("", name.getStationID(), foreign);
			assertFalse(name.isTimeless(), foreign);
		}
		// A failed parse on a reused instance must not keep the earlier station.
		RawTrafficDataFilename reused = new RawTrafficDataFilename("505_202101110105_1.TXT");
		reused.fromString("505_notes.TXT");
		assertNotEquals("505", reused.getStationID());
	}
}
