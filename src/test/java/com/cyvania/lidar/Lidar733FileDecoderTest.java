/*
 * Loads a two-line file in which every field is name:value and the time values themselves contain
 * colons. It checks that the decoder turns each line into one vehicle with the exit lane as its
 * channel, the exit time as its time, and the track id, length, speed and height copied across. It
 * also checks that every channel a vehicle uses is registered in the header.
 */
package com.cyvania.lidar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

/** A Lidar 733 file of name:value lines, whose times hold colons, loaded as vehicles. */
class Lidar733FileDecoderTest {

	@TempDir
	Path dir;

	@Test
	void eachLineIsAVehicleOnItsExitLaneAtItsExitTime() throws Exception {
		File file = dir.resolve("lidar.txt").toFile();
		Files.writeString(file.toPath(), String.join("\n",
				"Intime:2026-12-14 06:00:00.000,Outtime:2026-12-14 06:00:01.500,InLane:1,OutLane:2,TrackId:77,Length:4.5,Width:1.8,Height:1.5,Speed:88",
				"Intime:2026-12-14 06:00:03.000,Outtime:2026-12-14 06:00:04.250,InLane:1,OutLane:1,TrackId:78,Length:12.0,Width:2.5,Height:3.9,Speed:72", ""));

		RawTrafficData data = new Lidar733FileDecoder().load(file);

		assertEquals(2, data.observations().size());
		VehicleRec first = data.observations().get(0);
		assertEquals(2, first.channelID);
		// The exit time 06:00:01.500, not the entry time 06:00:00.000, becomes the vehicle time,
		// and the colons inside it must not split the field.
		assertEquals(RawFmtUtils.parseUniversalDateTime23("2026-12-14 06:00:01.500"), first.getTime());
		assertEquals(77, first.id);
		assertEquals(4.5, first.lengthMeters, 1e-9);
		assertEquals(88, first.speedKph, 1e-9);
		assertEquals(3.9, data.observations().get(1).heightMeters, 1e-9);
		// Both channels are present: 2 from the first vehicle's OutLane and 1 from the second's.
		assertEquals(true, data.header.S.hasChannel(1) && data.header.S.hasChannel(2));
	}
}
