/*
 * Checks TirtlRealtimeFilename by building a name field by field, listing a whole day of names and
 * parsing one of them back. Checks TirtlReader2 by loading the same vehicle lines from a plain
 * file and from a bzip2 copy into one list and one lane-count array. The option that maps negative
 * speeds to channels is turned on between the two loads, so the loads differ only in that option.
 */
package com.wellalin.traffic.codecs.tirtl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The TIRTL file names and the reading of vehicle lines and files. */
class TirtlCodecTest {

	@TempDir
	Path dir;

	@Test
	void fileNamesOfADayAndTheirParsing() {
		TirtlRealtimeFilename name = new TirtlRealtimeFilename();
		name.stationID = "S_1";
		name.dateTime.year = 2026;
		name.dateTime.month = 11;
		name.dateTime.day = 3;
		name.dataType = "vehicle";
		name.ext = "csv";
		name.zipExt = "bz2";
		name.timeZone = -500;
		// A 15-minute step gives 24 × 4 = 96 names per day.
		name.setIncrement(TirtlFilenameTimePeriod.m, 15);

		List<String> day = name.getAll15MinutesForDay();
		assertEquals(96, day.size());
		// The month field is zero-based, so 11 prints as 12, and the zone -500 prints as -0500.
		assertEquals("S_1_20261203_0000-0500_15m_vehicle.csv.bz2", day.get(0));
		assertEquals("S_1_20261203_2345-0500_15m_vehicle.csv.bz2", day.get(95));
		assertEquals(day.get(0), name.toFileName());

		// Index 53 is 53 × 15 = 795 minutes into the day, which is 13:15, so the parse must give
		// back hour 13 and minute 15.
		TirtlRealtimeFilename parsed = new TirtlRealtimeFilename(day.get(53));
		assertEquals("S_1", parsed.stationID);
		assertArrayEquals(new int[] { 2026, 11, 3, 13, 15, -500 },
				new int[] { parsed.dateTime.year, parsed.dateTime.month, parsed.dateTime.day, parsed.dateTime.hour, parsed.dateTime.minute, parsed.timeZone });
		assertEquals(day.get(53), parsed.toFileName());
		// Another file in the folder (e.g. the registry) is no TIRTL file name.
		assertThrows(IllegalArgumentException.class, () -> new TirtlRealtimeFilename("registry"));
	}

	@Test
	void linesAreReadInTheHeadersOrderAndNegativeSpeedsMayGetTheirOwnChannel() throws Exception {
		// The columns are in a non-default order with units in brackets, and a blank line
		// separates the two records. Each file must still give 2 records, 4 in all.
		String file = "LANE,VEL(kph:2),TAG,TIME,AXLES,ASPACE(mm)\r\n2,-60.5,7,2026-12-03T10:00:01.500,2,3100\r\n\r\n1,70,8,2026-12-03T10:00:02.000,2,2900\r\n";
		Path plain = Files.writeString(dir.resolve("a.csv"), file);
		Path bz2 = dir.resolve("a.csv.bz2");
		try (OutputStream out = new BZip2CompressorOutputStream(new FileOutputStream(bz2.toFile()))) {
			out.write(file.getBytes(StandardCharsets.US_ASCII));
		}

		TirtlReader2 reader = new TirtlReader2();
		List<TirtlRecord> recs = new ArrayList<>();
		// The array is shared by both loads, so their counts add up.
		int[] lanes = new int[100];
		reader.load(plain.toFile(), recs, lanes, true);
		// Set only after the plain load, so only the bz2 file's lane-2 record is counted under a
		// channel.
		reader.options.CONVERT_NEGSPEED_TO_CHANNEL = true;
		reader.load(bz2.toFile(), recs, lanes, true);

		assertEquals(4, recs.size());
		TirtlRecord first = recs.get(0);
		assertEquals(7, first.Tag);
		assertEquals(2, first.Lane_ShouldBeChannel);
		// The record keeps the signed speed.
		assertEquals(-60.5, first.speedKph);
		assertEquals(java.time.Instant.parse("2026-12-03T10:00:01.500Z").toEpochMilli(), first.time);
		// With the first flag set, the channel is offset and the speed becomes positive. With only
		// the second flag set, the speed stays negative.
		assertEquals(2 + TirtlRecord.NEGSPEED_CHANNEL_OFFSET, first.toVehicle(true, false).channelID);
		assertEquals(60.5, first.toVehicle(true, false).speedKph);
		assertEquals(-60.5, first.toVehicle(false, true).speedKph);
		// ASPACE is given in mm, so 3100 becomes 3.1 m. It sits on the second axle, at index 1.
		assertEquals(3.1, first.toVehicle(false, false).axles.get(1).aspaceMeters);
		// Lane 2 counted once as lane 2, once (the bz2 file, negative speeds to channels) as channel 18.
		assertEquals(List.of(0, 2, 1, 1), List.of(lanes[0], lanes[1], lanes[2], lanes[18]));
	}
}
