package com.oblario.polling;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.LoggerStatus;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystem;

import standins.DiamondCounterData;
import standins.PhoenixDevice;

/**
 * The phoenix driver against the Phoenix stand-in. The driver waits 10 s after connecting and
 * each request costs it a 2 s poll, so the poll run takes about 20 s.
 */
@Timeout(90)
class PhoenixPollingLoggerTest {

	@TempDir
	Path home;
	private PhoenixDevice device;
	private DiamondCounterData counter;

	/** Three files: the first retrieved, the second new, the third new but still open (collecting). */
	@BeforeEach
	void startCounter() throws Exception {
		Path data = Files.writeString(home.resolve("counter.txt"), String.join("\n", "serial=PX-1", "site=PX7", "inputs=2", "collecting=true",
				"battery=125", "temperature=2150", "file=2024-04-30 00:00,2024-05-01 00:00,retrieved", "vehicle=2024-04-30 10:00:00,0",
				"file=2024-05-01 00:00,2024-05-02 00:00,new", "vehicle=2024-05-01 08:00:00,1",
				"file=2024-05-02 00:00,2024-05-02 10:00,new"));
		counter = DiamondCounterData.load(data.toFile());
		device = PhoenixDevice.start(0, data.toFile());
	}

	@AfterEach
	void stopCounter() throws Exception {
		device.close();
	}

	@Test
	void aPollLandsTheClosedFileTheCounterHasNotGivenYet() throws Exception {
		Files.createDirectories(home.resolve("config"));
		Path cfg = Files.writeString(home.resolve("config/tps.cfg"), "pollingsystem.connectionstore=FILE\npollingsystem.writetoscreen=false\n");
		Files.writeString(home.resolve("config/devices.txt"), "heading\n" + String.join(",", "true", "X", "PX7", "PX7", "phoenix", "X", "X", "S/N", "X", "X",
				"5", "1", "127.0.0.1", Integer.toString(device.getPort()), "X", "X", "X", "X", "X", "X", "X", "X", "X", "X", "download") + "\n");
		List<String> errors = new ArrayList<>();

		assertEquals(0, new TrafficLoggerPollingSystem().doRun(new TrafficLoggerPollingSystem.CommandLineOptions(new String[] {cfg.toString(), "1"}),
				(context, th) -> errors.add(context + ": " + th)));

		File[] landed = home.resolve("temp").toFile().listFiles((d, name) -> name.endsWith(".BIN"));
		assertEquals(1, landed.length);
		assertTrue(landed[0].getName().endsWith(" PX7 (Start 24-05-01 at 0000)_2.BIN"), landed[0].getName());
		assertArrayEquals(counter.files.get(1).bytes(), Files.readAllBytes(landed[0].toPath()));
		String log = Files.readString(home.resolve("logs").toFile().listFiles((d, name) -> name.matches("\\d{8}\\.txt"))[0].toPath());
		assertTrue(log.contains("PX7 1,1,files,1") && log.contains("PX7 1,1,completed"), log);
		assertEquals(List.of(), errors);
	}

	/** Leading 0x14 bytes before a reply: the logon reply still ends after its 20 bytes, and is read without them. */
	@Test
	void leading14BytesOfAReplyAreSkipped() throws Exception {
		byte[] reply = "\u0014\u0014\u0006PHO 301__2024/05/01".getBytes(StandardCharsets.ISO_8859_1);
		List<Byte> data = new ArrayList<>();
		for (byte b : reply)
			data.add(b);
		PhoenixMessageEndCondition end = new PhoenixMessageEndCondition(null);
		end.setResponseData(data.subList(0, 21));
		assertFalse(end.isDone(EnumPhoenixMessageType.logon.getPayload(), 21));
		end.setResponseData(data);
		assertTrue(end.isDone(EnumPhoenixMessageType.logon.getPayload(), 22));
		PhoenixMessage message = new PhoenixMessage(null);
		message.decodeMessage(reply);
		assertEquals("PHO", new String(message.getDataReceived(), 1, 3, StandardCharsets.ISO_8859_1));
	}

	/** Status and directory through the driver itself; an interrupt skips the 10 s wait after connecting. */
	@Test
	void statusAndDirectoryDecodeTheCountersFields() throws Exception {
		TrafficLoggerPollingEntry entry = new TrafficLoggerPollingEntry();
		entry.getConnectionDetails().IPAddress = "127.0.0.1";
		entry.getConnectionDetails().port = device.getPort();
		PhoenixPollingLogger logger = new PhoenixPollingLogger();
		Thread.currentThread().interrupt();
		logger.connect(entry);
		try {
			LoggerStatus status = logger.getLoggerStatus();
			assertEquals("Phoenix Traffic Counter:3.01", status.firmwareVersion);
			assertEquals("3.0", status.otherSetup.get(EnumLanguage.DEV_FILES_ON_LOGGER));
			// the count the counter gives, not the number of files
			assertEquals("2.0", status.otherSetup.get(EnumLanguage.DEV_FILES_ON_LOGGER_NOT_DOWNLOADED));
			assertEquals("12.5", status.otherSetup.get(EnumLanguage.DEV_BATTERY_VOLTAGE));
			assertEquals("true", status.otherSetup.get(EnumLanguage.DEV_IS_COLLECTING_DATA));
			// the counter's month is 1-based, so today's date comes back
			assertEquals(LocalDate.now(ZoneOffset.UTC), LocalDate.ofEpochDay(Math.floorDiv(status.currentTime, 86400000L)));

			TrafficLoggerDataFile[] files = logger.getDataFilesWaiting(false);
			assertEquals(1, files.length);
			// the directory's two-digit year is 2024
			assertEquals(1714521600000L, files[0].getFirstDate());
			assertEquals(counter.files.get(1).bytes().length, files[0].size());
		} finally {
			logger.disconnect();
		}
	}
}
