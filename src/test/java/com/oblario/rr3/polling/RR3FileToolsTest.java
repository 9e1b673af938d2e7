/*
 * Runs RR3PollingLoggerActivation.apply with Properties holding actionid, input and an optional
 * output, and records every object that apply hands to its callback. bins() builds the input
 * folder from a DiamondCounterData text: two UBF files from counter SN-1 and one file that is not
 * UBF. One test decodes bin2gcf's geocounts output back and checks its header, vehicles and
 * tallies. The other checks auditfiles' tab-separated rows, then runs organizefiles on the same
 * folder.
 */
package com.oblario.rr3.polling;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import geocounts.formats.io.RawTrafficDataFileTXTDecoder;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleTallyRec;
import standins.DiamondCounterData;

/** RR3PollingLoggerActivation's file tools: bin2gcf, auditfiles and organizefiles, on UBF .BIN files of a counter. */
class RR3FileToolsTest {

	@TempDir
	Path dir;
	/**
	 * A new test instance per method gives each test an empty list.
	 */
	private final List<Object> callbacks = new ArrayList<>();

	/** Two files of counter SN-1 at site S1 in bins/, the first one padded as a transfer's last block is; and a .BIN that is no UBF file. */
	private Path bins() throws Exception {
		Path data = Files.writeString(dir.resolve("counter.txt"), String.join("\n", "serial=SN-1", "site=S1", "info1=North", "info2=Loops", "user=me",
				"inputs=2", "file=2024-05-02 00:00,2024-05-02 01:00,new", "vehicle=2024-05-02 00:01:00,0", "vehicle=2024-05-02 00:05:00.500,1",
				"vehicle=2024-05-02 00:20:00,0", "file=2024-05-03 00:00,2024-05-03 01:00,new", "vehicle=2024-05-03 00:07:00,1"));
		DiamondCounterData counter = DiamondCounterData.load(data.toFile());
		Path bins = Files.createDirectories(dir.resolve("bins"));
		byte[] first = counter.files.get(0).bytes();
		// Copying to 1024 bytes and filling from the old length keeps the data and pads only the
		// tail; auditfiles later reports this 1024 size.
		byte[] padded = Arrays.copyOf(first, 1024);
		Arrays.fill(padded, first.length, padded.length, (byte) 0x1A);
		Files.write(bins.resolve("a.BIN"), padded);
		Files.write(bins.resolve("b.BIN"), counter.files.get(1).bytes());
		// Named with a lower-case .bin, yet auditfiles still lists it, as its count of 3 shows.
		Files.writeString(bins.resolve("junk.bin"), "not a counter file");
		return bins;
	}

	private Object act(String action, String input, String output) {
		Properties p = new Properties();
		p.setProperty("actionid", action);
		p.setProperty("input", input);
		if (output != null)
			p.setProperty("output", output);
		// A null output leaves the property unset.
		return new RR3PollingLoggerActivation().apply(p, o -> callbacks.add(o));
	}

	@Test
	void bin2gcfWritesAGeocountsFileOfEachCounterFile() throws Exception {
		Path out = Files.createDirectories(dir.resolve("gc"));
		@SuppressWarnings("unchecked")
		List<File> written = (List<File>) act("bin2gcf", bins().toString(), out.toString());

		// Expected name: site, start as year, month, day, hour and minute, then the hash code of
		// the serial string, then .TXT.
		String name = "S1_202405020000_" + "SN-1".hashCode() + ".TXT";
		assertTrue(written.contains(out.resolve(name).toFile()), written.toString());
		// Only a.BIN and b.BIN give files; junk.bin goes to the callback instead.
		assertEquals(2, written.size(), written.toString());
		// the file that is no UBF file is handed to the callback, and the run goes on
		assertTrue(callbacks.stream().anyMatch(o -> o instanceof RR3PollingLoggerActivation.CannotDecodeFile), callbacks.toString());

		RawTrafficData gc = new RawTrafficData();
		RawTrafficDataFileTXTDecoder decoder = new RawTrafficDataFileTXTDecoder();
		decoder.options.setAddBody(true);
		decoder.load(out.resolve(name).toFile(), gc);
		assertEquals(List.of("SN-1"), gc.header.S.SN.serialNumbers);
		assertEquals(1714608000000L, gc.header.S.SR.getStartTime());
		assertEquals(2, gc.header.S.getAllChannels().size());
		// an activation is a vehicle on its input's channel (input 0 is channel 1); the padding is no data
		assertEquals(3, gc.numberOfObservations());
		// Worked example: 1714608300500 is 300500 ms after the start time above, which is the
		// 00:05:00.500 vehicle on input 1, and so channel 2.
		assertEquals(1714608300500L, gc.observations().get(1).getTime());
		assertEquals(2, gc.observations().get(1).channelID);
		// 15-minute counts per channel from the first vehicle's period to the last one's
		List<String> counts = new ArrayList<>();
		for (VehicleTallyRec t : gc.tallies())
			counts.add(t.channelID + ":" + t.values.get(TrafficMonitoringTallyFieldNamespace.motorized));
		// First 15-minute period: input 0 at 00:01 and input 1 at 00:05 give 1:1 and 2:1; second
		// period: input 0 at 00:20 gives 1:1 and channel 2 gives 0.
		assertEquals(List.of("1:1.0", "2:1.0", "1:1.0", "2:0.0"), counts);
	}

	@Test
	void auditListsEachBinAndOrganizeFilesThemUnderTheirSerial() throws Exception {
		Path bins = bins();
		Path audit = dir.resolve("audit.txt");

		// Returns 3, the number of files audited, the non-UBF one included; the file has four
		// rows.
		assertEquals(3, act("auditfiles", bins.toString(), audit.toString()));
		List<String> rows = Files.readAllLines(audit);
		assertEquals(4, rows.size());
		String a = rows.stream().filter(r -> r.contains("\ta.BIN\t")).findFirst().orElseThrow();
		// Columns 0 to 2 are the folder name, the file name and the size on disk; from column 4 on
		// come the serial, start and end date and time, site, user and the two info fields.
		assertEquals(List.of("bins", "a.BIN", "1024"), Arrays.asList(a.split("\t")).subList(0, 3));
		assertEquals(List.of("SN-1", "3", "2024-05-02", "00:00:00", "2024-05-02", "01:00:00", "S1", "me", "North", "Loops"),
				Arrays.asList(a.split("\t")).subList(4, 14));
		String junk = rows.stream().filter(r -> r.contains("\tjunk.bin\t")).findFirst().orElseThrow();
		// A file that cannot be read ends its row with the exception class and message.
		assertTrue(junk.endsWith("\tjava.io.IOException\tNot a UBF file: junk.bin"), junk);

		Path sorted = Files.createDirectories(dir.resolve("sorted"));
		assertArrayEquals(new int[] {2, 1, 2}, (int[]) act("organizefiles", bins.toString(), sorted.toString()));
		// Both UBF files move into a folder named by their serial, and the non-UBF file stays in
		// bins.
		assertTrue(Files.exists(sorted.resolve("SN-1/a.BIN")) && Files.exists(sorted.resolve("SN-1/b.BIN")));
		assertTrue(Files.exists(bins.resolve("junk.bin")));
	}
}
