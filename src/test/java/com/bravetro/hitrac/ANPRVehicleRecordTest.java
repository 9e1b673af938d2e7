/*
 * Feeds ANPRVehicleRecord hand-built 87-byte records and checks how it cuts a byte stream into
 * records and which Vehicle each record gives. addData returns how many bytes it took, so the
 * caller passes the rest again, and isVehicleReady then toVehicle read a finished record. The
 * second test drives the same parsing through HitracANPRCard.serialEvent, where a leading record
 * with no start byte must be dropped rather than read as a vehicle.
 */
package com.bravetro.hitrac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.wimshot.HiTrac100MonitoringDevice;

class ANPRVehicleRecordTest {

	/** An 87-byte record: 2 axles, 5 Mar 2024 14:30:15.2, serial 70000, lane 3, 97 km/h, 12.34 m. */
	private static byte[] record(int firstAxleKg) {
		// Every byte not set below stays zero.
		byte[] r = new byte[87];
		// The start byte. The second test leaves a record without it to check that the record is
		// skipped.
		r[0] = 0x02;
		r[2] = 2;
		// Day, month, two-digit year, hour, minute, second and tenths. Two tenths gives the 200 ms
		// checked later.
		byte[] time = {5, 3, 24, 14, 30, 15, 2};
		System.arraycopy(time, 0, r, 4, time.length);
		r[19] = 0x01; r[20] = 0x11; r[21] = 0x70;             // 70000, high byte first
		r[30] = 3;
		r[32] = 97;                                           // low byte first from here
		// The mass is split low byte first. For example, 6100 is 0x17D4, so 0xD4 then 0x17.
		r[34] = (byte) (firstAxleKg & 0xFF); r[35] = (byte) (firstAxleKg >> 8);
		r[36] = (byte) 0x88; r[37] = 0x13;                    // 5000 kg
		r[54] = (byte) 0xD2; r[55] = 0x04;                    // 1234 cm
		return r;
	}

	@Test
	void recordsSplitAcrossReadsAndTwoInOneReadEachGiveTheirVehicle() {
		byte[] stream = new byte[87 * 2];
		System.arraycopy(record(6100), 0, stream, 0, 87);
		System.arraycopy(record(7200), 0, stream, 87, 87);
		ANPRVehicleRecord rec = new ANPRVehicleRecord();

		// All 50 bytes are taken, but a record needs 87, so nothing is ready yet.
		assertEquals(50, rec.addData(Arrays.copyOfRange(stream, 0, 50), 50));
		assertFalse(rec.isVehicleReady());
		// the next read holds the end of the first record and the start of the second
		assertEquals(37, rec.addData(Arrays.copyOfRange(stream, 50, 150), 100));
		assertTrue(rec.isVehicleReady());
		Vehicle first = rec.toVehicle();
		// Bytes 87 to 150 start the second record, and the last 24 complete it, since 63 + 24 =
		// 87.
		assertEquals(63, rec.addData(Arrays.copyOfRange(stream, 87, 150), 63));
		assertEquals(24, rec.addData(Arrays.copyOfRange(stream, 150, 174), 24));
		Vehicle second = rec.toVehicle();

		// Masses come out in tonnes: 6100 kg gives 6.1.
		assertEquals(6.1, first.getAxle(0).getMass());
		assertEquals(7.2, second.getAxle(0).getMass());
		// Months are zero-based here, so 2 is March, matching month byte 3.
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 14, 30, 15, 200).getTimeInMillis(), first.getTime());
		assertEquals(70000, first.getId());
		assertEquals(3, first.getLane());
		assertEquals(97, first.getSpeed());
		assertEquals(5.0, first.getAxle(1).getMass());
		assertEquals(12.34, first.getLength());
		// The 1234 cm field gives both the vehicle length and the second axle's spacing, 12.34 m.
		assertEquals(12.34, first.getAxle(1).getSpacing());
	}

	@Test
	void aRecordWithoutItsStartByteIsSkippedAndTheNextOneIsTheOnlyVehicle() {
		byte[] stream = new byte[87 * 2];
		// The first 87 bytes stay zero, making a record with no start byte.
		System.arraycopy(record(7200), 0, stream, 87, 87);
		List<Vehicle> departed = new ArrayList<>();
		HitracANPRCard card = new HitracANPRCard(new HiTrac100MonitoringDevice() {
			@Override
			public void vehicleDeparted(Vehicle veh) {
				departed.add(veh);
			}

			@Override
			public void debug(Object caller, byte[] data, int length) {
			}
		}, "anpr");
		// in is set directly, so serialEvent reads the whole stream from memory.
		card.in = new ByteArrayInputStream(stream);
		card.serialEvent();
		assertEquals(1, departed.size(), departed.toString());
		assertEquals(7.2, departed.get(0).getAxle(0).getMass());
	}
}
