/*
 * Builds a RawTrafficData that carries every header record kind, two vehicles with axles, one
 * tally and two monitoring events. It writes this with RawTrafficDataFileTXTEncoder and reads it
 * back with RawTrafficDataFileTXTDecoder. The round trip is checked twice: writing the read data
 * again must give identical text, and chosen fields must return with their values. Header-only
 * text from writeHeader is also tested: it is loaded with loadFromString, a written file is merged
 * into existing data by a decoder with addBody set, and foreign or unknown records must raise
 * IOException unless the last flag of loadFromString is true.
 */
package geocounts.formats.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.AxleRec;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.EquipmentChannelElementField;
import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.MACAddress;
import geocounts.traffic.formats.MonitoringEventRec;
import geocounts.traffic.formats.MonitoringEventType;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.RawTrafficDataStation;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleTallyRec;

class RawTrafficDataFileTXTTest {
	private static final long T0 = 1610327100000L; // 2021-01-11T01:05:00Z

	/** A file as the drivers build one: every header record, vehicles with axles, tallies and events. */
	private static RawTrafficData sample() {
		RawTrafficData data = new RawTrafficData();
		RawTrafficDataHeader h = data.header;
		h.F.FD = T0 + 123;
		// The text holds a tab, a newline and a backslash, which are the characters a line-and-tab
		// format must escape on write and restore on read; the read-back check expects the same
		// string.
		h.F.FE = "3 errors\tin\nsession \\ 42";
		// Setting the units system in FU is read back as the name uscustomary.
		UnitsUsed.SystemOfUnits.uscustomary.set(h.F.FU);
		h.F.FV.producerVersion = "EMU Instation 42";
		h.F.FV.sourceFilenames.add("10.0.0.7");
		h.GK.encodeFrom("ceos");
		RawTrafficDataStation S = h.S;
		S.SN.add("12345");
		S.SR.set(T0, T0 + 86400000L);
		// The third value of the position array is 0.
		S.SG.setLatLng(new double[] {-33.865, 151.2094, 0});
		ChannelData ch = S.addChannel(1);
		// Direction code 3 on channel 1 reads back as ChannelDirEnum.n. Channel 2 gets no
		// direction, and its direction reads back as null.
		ch.setToDir(3);
		ch.to1.lane = ChannelLaneData.fromCode(1);
		S.addChannel(2);
		S.SL.addStationLabel(StationLabelElementField.groupname, "North");
		// A label added with a null value must still read back as null.
		S.SL.addStationLabel(StationLabelElementField.description, null);
		S.SL.addOtherSystemStationLabel("trafficserver", "TM99999");
		S.SL.addChannelLabel(1, StationLabelElementField.speedlimit, "100.0");
		S.SE.addStationRec(EquipmentStationElementField.countertype, "EMU");
		S.SE.addStationRecXX("battery", 12.5);
		// The channel record is added with index 0 and value 3, and getChannelRec with index 0
		// returns the string "3".
		S.SE.addChannelRec(EquipmentChannelElementField.sensorspacing, 0, 3);
		S.SE.addChannelRecXX("store_code", 0, "a b");
		h.T.TD = TallyDurationEnum.m15;
		h.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		h.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
		h.T.TL.setFrom("Lengths", new double[] {5.5, 12.5});
		// With a start of 32.1869, a step of 10 and a count of 3, the edges read back as 32.1869,
		// 42.1869 and 52.1869.
		h.T.TS.setFrom("Speeds", 3, 10, 32.1869);
		h.VV.addField(VehicleFieldsEnum.vehicleid);
		h.VV.addField(VehicleFieldsEnum.speed);
		h.VV.addField(VehicleFieldsEnum.qc);
		h.VV.addField(VehicleFieldsEnum.mac);
		h.VA.addField(AxleFieldsEnum.aspace);
		h.VA.addField(AxleFieldsEnum.amass);

		// Vehicles are created through the header's VV so that they carry the fields added to it
		// above; the truck is one minute after T0.
		VehicleRec truck = h.VV.create(2, T0 + 60000);
		truck.id = 7;
		truck.speedKph = 88.5;
		truck.otherClassifications.qc = 1;
		// The first axle sets only its mass, and the second sets both spacing and mass. Reading
		// back, the truck has two axles, with 4.25 as the second axle's spacing.
		truck.addAxle().amassKg = 5000;
		AxleRec second = truck.addAxle();
		second.aspaceMeters = 4.25;
		second.amassKg = 7000;
		data.addObservation(truck);
		VehicleRec phone = h.VV.create(1, T0);
		phone.mac = MACAddress.fromHex12("0a1b2c3d4e5f");
		data.addObservation(phone);
		// Sorting by time puts the phone, at T0, ahead of the truck, which is why the truck is
		// read back at index 1.
		data.sortObservations();

		// The tally begins five minutes before T0. Read back, its time is this start plus 30
		// minutes.
		VehicleTallyRec tally = h.T.create(1, 2, T0 - 5 * 60000);
		// This length count reads back as countsLength {0, 4}.
		tally.addVehLength(1, 4);
		tally.countsSpeed = new int[] {1, 2, 3};
		// Only motorized gets a value. speeda is listed in TF but never set, and it reads back as
		// null.
		TrafficMonitoringTallyFieldNamespace.motorized.set(4, h.F.FU, tally);
		data.addTally(tally);

		MonitoringEventRec battery = MonitoringEventRec.createNoTZ(T0);
		battery.setEventType(MonitoringEventType.battery);
		battery.text = "12.5";
		data.addMonitoringEvent(battery);
		// The session event sets no event type, only the station flag; read back, isStation is
		// true and getEventType is null.
		MonitoringEventRec session = MonitoringEventRec.createNoTZ(T0 + 1);
		session.setAsStation();
		session.text = "Session started 5";
		data.addMonitoringEvent(session);
		return data;
	}

	private static String header(RawTrafficDataHeader header) {
		StringWriter out = new StringWriter();
		// Writing into a StringWriter lets the tests compare header text as plain strings.
		RawTrafficDataFileTXTEncoder.writeHeader(new PrintWriter(out, true), null, header);
		return out.toString();
	}

	@Test
	void aFileWrittenAndReadBackGivesTheSameData(@TempDir Path dir) throws Exception {
		File file = dir.resolve("505_202101110105_0.TXT").toFile();
		RawTrafficDataFileTXTEncoder.writeData(file, sample());

		RawTrafficData read = RawTrafficDataFileTXTDecoder.loadFromFile(file, true);

		File again = dir.resolve("again.TXT").toFile();
		RawTrafficDataFileTXTEncoder.writeData(again, read);
		// Identical text from a second write proves the reader keeps everything the writer emits,
		// escapes and record order included.
		assertEquals(Files.readString(file.toPath(), StandardCharsets.UTF_8), Files.readString(again.toPath(), StandardCharsets.UTF_8));

		RawTrafficDataHeader h = read.header;
		assertEquals("3 errors\tin\nsession \\ 42", h.F.FE);
		assertEquals(T0 + 123, h.F.FD);
		assertEquals("uscustomary", h.F.FU.toString());
		assertEquals("12345", h.S.SN.toString());
		assertEquals(T0 + 86400000L, h.S.SR.getStopTime());
		assertEquals("TM99999", h.S.SL.getOtherSystemStationLabel("trafficserver"));
		assertNull(h.S.SL.station.get(StationLabelElementField.description));
		assertEquals("3", h.S.SE.getChannelRec(0, EquipmentChannelElementField.sensorspacing));
		assertEquals(ChannelDirEnum.n, h.S.getChannel(1).to1.getDir());
		assertNull(h.S.getChannel(2).to1.getDir());
		assertArrayEquals(new double[] {32.1869, 42.1869, 52.1869}, h.T.TS.edges);

		assertEquals(2, read.numberOfObservations());
		// The phone has no MAC set to null, but the truck never had one, so its mac must read back
		// as null while the phone's returns in upper-case hex.
		VehicleRec truck = read.observations().get(1);
		assertEquals(T0 + 60000, truck.getTime());
		assertEquals(88.5, truck.speedKph);
		assertEquals(2, truck.axles.size());
		assertEquals(4.25, truck.axles.get(1).aspaceMeters);
		assertNull(truck.mac);
		assertEquals("0A1B2C3D4E5F", read.observations().get(0).mac.toString());

		VehicleTallyRec tally = read.tallies().get(0);
		// The expected time is the written start of five minutes before T0 plus 30 minutes.
		assertEquals(T0 - 5 * 60000 + 30 * 60000, tally.time);
		assertEquals(4.0, tally.values.get(TrafficMonitoringTallyFieldNamespace.motorized));
		assertNull(tally.values.get(TrafficMonitoringTallyFieldNamespace.speeda));
		assertArrayEquals(new int[] {0, 4}, tally.countsLength);

		MonitoringEventRec session = read.monitoringevents().get(1);
		assertTrue(session.isStation());
		assertNull(session.getEventType());
		assertEquals(MonitoringEventType.battery, read.monitoringevents().get(0).getEventType());
	}

	/** A header whose writer set no file date (EMU daily files, tirtlnet's) has no FD line. */
	@Test
	void anUnsetFileDateWritesNoFDLine() throws Exception {
		RawTrafficData data = sample();
		// Setting FD to 0 means unset. The header must then open with GC and go straight to FU,
		// and reading it back gives 0 again.
		data.header.F.FD = 0;
		String text = header(data.header);
		assertTrue(text.startsWith("GC\t1\nFU\t"), text);
		assertEquals(0, RawTrafficDataFileTXTDecoder.loadFromString(text, false, false).header.F.FD);
	}

	/** LoggerRec keeps writeHeader text in the database and reads its station back with loadFromString. */
	@Test
	void theHeaderAloneRoundTripsAndForeignTextIsRefused(@TempDir Path dir) throws Exception {
		RawTrafficData data = sample();
		String text = header(data.header);

		RawTrafficData read = RawTrafficDataFileTXTDecoder.loadFromString(text, false, false);
		// Rewriting the parsed header must give the same text, and a header-only text yields no
		// observations.
		assertEquals(text, header(read.header));
		assertEquals(0, read.numberOfObservations());

		RawTrafficDataHeader layout = new RawTrafficDataHeader();
		// copyFrom takes only the station part, which is enough to bring equipment records such as
		// countertype into a fresh header.
		layout.S.copyFrom(RawTrafficDataFileTXTDecoder.loadFromString(text, false, false).header.S);
		assertEquals("EMU", layout.S.SE.station.get(EquipmentStationElementField.countertype));

		// a daily file merged into new data: its header replaces the new one, its body joins the new
		File file = dir.resolve("day.TXT").toFile();
		RawTrafficDataFileTXTEncoder.writeData(file, data);
		RawTrafficData merged = new RawTrafficData();
		// The one vehicle already present plus the file's two gives the three counted after the
		// load, and the file's header replaces merged's own.
		merged.addObservation(VehicleRec.createNoTZ(1, T0 + 5));
		RawTrafficDataFileTXTDecoder decoder = new RawTrafficDataFileTXTDecoder();
		decoder.options.setAddBody(true);
		decoder.load(file, merged);
		assertEquals(3, merged.numberOfObservations());
		assertEquals("12345", merged.header.S.SN.toString());

		// Comma-separated text without this format's records is refused.
		assertThrows(IOException.class, () -> RawTrafficDataFileTXTDecoder.loadFromString("station,time\n1,2\n", false, false));
		// An unknown ZZ record fails the strict load. With the last flag true it is skipped, and
		// the rewritten header equals the text without it.
		assertThrows(IOException.class, () -> RawTrafficDataFileTXTDecoder.loadFromString(text + "ZZ\t1\n", false, false));
		assertEquals(text, header(RawTrafficDataFileTXTDecoder.loadFromString(text + "ZZ\t1\n", false, true).header));
	}
}
