/*
 * Checks the fixed-width lines that the realtime volume writers produce. Each sub-period of an
 * HourlyTallyRecord becomes one line per file, headed by the type, the station and the start time,
 * with counts placed by class, by speed or by lane.
 */
package gov.dorrira.pollingsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

/** One hour of lane tallies in two 15-minute sub-periods, written as CLS, SPD and CNT files. */
class RealtimeVolumeWriterTest {

	@TempDir
	Path dir;

	/**
	 * Each pair gives one two-axle vehicle in the lane, with its class first and then its speed.
	 */
	private static WimnetTally tally(int lane, int[]... classAndSpeed) {
		WimnetTally result = new WimnetTally();
		for (int[] cs : classAndSpeed) {
			Vehicle veh = new Vehicle(2);
			veh.setLane(lane);
			veh.setVehicleClass(cs[0]);
			veh.setSpeed(cs[1]);
			result.add(veh);
		}
		return result;
	}

	@Test
	void eachSubPeriodIsALineOfClassSpeedOrLaneCounts() throws Exception {
		// Month 11 is December, as the 202612 in the expected lines shows.
		long hour = TimeUtils.newCalendar(2026, 11, 14, 6, 0, 0, 0).getTimeInMillis();
		// The second sub-period holds no lanes, yet its lines still appear, starting 15 minutes
		// later.
		List<HourlyTallyRecord> tallies = List.of(new HourlyTallyRecord(hour, 15, List.of(
				List.of(tally(1, new int[] {5, 95}, new int[] {9, 105}), tally(2, new int[] {2, 55})),
				List.of())));
		RealtimeVolumeWriter writer = new RealtimeVolumeWriter();
		File cls = dir.resolve("cls.txt").toFile(), spd = dir.resolve("spd.txt").toFile(), cnt = dir.resolve("cnt.txt").toFile();
		writer.doProduceCLS(tallies, cls, "0512", 3, "2026", "12", "14");
		writer.doProduceSPD(tallies, spd, "0512", 3, "2026", "12", "14");
		writer.doProduceCNT(tallies, cnt, "0512", "2026", "12", "14");

		// Classes 5, 9 and 2 fill slots 4, 8 and 1 of 15, so class n counts in slot n − 1. The
		// last field is the total.
		assertEquals(List.of("CLS0512 3 202612140600 060 " + counts(15, 1, 4, 8) + "    3",
				"CLS0512 3 202612140615 060 " + counts(15) + "    0"), Files.readAllLines(cls.toPath()));
		// Speeds 95, 105 and 55 fill slots 9, 10 and 5 of 20, one slot per 10 units of speed.
		assertEquals(List.of("SPD0512 3 202612140600 060 " + counts(20, 5, 9, 10) + "    3",
				"SPD0512 3 202612140615 060 " + counts(20) + "    0"), Files.readAllLines(spd.toPath()));
		// Each lane is written as its number followed by its count. The empty sub-period gets only
		// the header fields.
		assertEquals(List.of("CNT0512 202612140600 060 1    2 2    1", "CNT0512 202612140615 060"), Files.readAllLines(cnt.toPath()));
	}

	/** n four-wide fields, 1 at the given slots, else 0. */
	private static String counts(int n, int... ones) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			final int slot = i;
			sb.append(java.util.Arrays.stream(ones).anyMatch(o -> o == slot) ? "   1" : "   0");
		}
		return sb.toString();
	}
}
