/*
 * Tests the smartsensorHD driver over a socat pty pair against a SmartSensorHDDevice that serves a
 * setup and a list of vehicles. It covers a full mode 1 poll through TrafficLoggerPollingSystem,
 * the combining of 5-minute intervals reached through private methods by reflection, and frame
 * decoding and checksums with no device at all. serialDevice() sets up the pty pair, the port
 * property and the device, and stop() undoes all three after every test, whatever the outcome.
 * Tests that read intervals first wait clear of the next interval boundary, so the interval
 * indexes cannot shift during the read.
 */
package com.ellarex.smartsensorhd.polling;

import static geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace.motorized;
import static geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace.speeda;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.ellarex.smartsensorhd.polling.msg.M00E;
import com.ellarex.smartsensorhd.polling.msg.M072;
import com.ellarex.smartsensorhd.z1.CRC8Exception;
import com.ellarex.smartsensorhd.z1.Z1Message;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystem;
import com.wellalin.traffic.common.TimeUtils;

import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.VehicleTallyRec;
import standins.SmartSensorHDDevice;

/** The smartsensorHD driver against the SmartSensor HD stand-in, over a socat pty pair. */
@Timeout(90)
class SmartSensorHDPollingLoggerTest {

	@TempDir
	Path home;
	/**
	 * Set only by serialDevice(); it stays null in the frame test, which is why stop() checks
	 * before using it.
	 */
	private Process pair;
	private SmartSensorHDDevice device;

	@AfterEach
	void stop() throws Exception {
		// The property is cleared first, so a failing device.stop() still cannot leave the port
		// named for the next test.
		System.clearProperty("gnu.io.rxtx.SerialPorts");
		if(device != null) device.stop();
		if(pair != null) pair.destroy();
	}

	/** A socat pty pair in the temp home with the stand-in on one end; returns the driver's end. */
	private String serialDevice(String setup, String... vehicles) throws Exception {
		boolean socat = false;
		for(String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
			socat |= new File(dir, "socat").canExecute();
		assumeTrue(socat, "socat is not installed: the serial driver is not tested");
		// the serial library locks a port by its name machine-wide: names unique to this process
		long pid = ProcessHandle.current().pid();
		Path port = home.resolve("ttyI21a" + pid), deviceEnd = home.resolve("ttyI21b" + pid);
		pair = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + deviceEnd).start();
		// Waits up to 10 s for socat to create both links.
		for(long end = System.currentTimeMillis() + 10000; !(Files.exists(port) && Files.exists(deviceEnd)) && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		System.setProperty("gnu.io.rxtx.SerialPorts", port.toString());
		// The data file holds the setup lines, then one line per vehicle: time, lane, speed and
		// length.
		Path data = Files.writeString(home.resolve("sensor.txt"), setup + "\n" + String.join("\n", vehicles) + "\n");
		device = SmartSensorHDDevice.start(deviceEnd.toString(), data.toFile());
		// a new pty may fail the serial library's first look
		for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			try {
				// Any return ends the wait; an exception means the serial library cannot see the
				// pty yet.
				dorrolia.WrapperFactory.getPortIdentifier(port.toString());
				break;
			} catch(Exception e) {
				// not yet
			}
		}
		return port.toString();
	}

	/**
	 * Waits until the device's next interval starts at least the seconds given from now: when one
	 * starts, every index names the next interval, and the driver takes that for a gap.
	 */
	private static void clearOfTheNextInterval(int intervalSeconds, int seconds) throws InterruptedException {
		// This is the time left to the next interval boundary, counted from the epoch. With 300 s
		// intervals at 08:04:55 there are 5000 ms left, which is under a 10 s margin, so it sleeps
		// 5100 ms and lands just inside the next interval.
		long interval = intervalSeconds * 1000L, left = interval - System.currentTimeMillis() % interval;
		if(left < seconds * 1000L) Thread.sleep(left + 100);
	}

	private static String row(String station, String ip, String port, String commPort) {
		// Same column layout as the other drivers' rows, with driver smartsensorHD, the comm port
		// in column 21 and 9600 baud.
		return String.join(",", "true", "X", station, station, "smartsensorHD", "UTC", "X", "X", "X", "X", "5", "1",
				ip, port, "X", "X", "X", "X", "X", "X", commPort, "9600", "X", "X", "download");
	}

	private static long midnight(int daysBack) {
		// Today's midnight from the TimeUtils calendar, moved back daysBack days: midnight(0) is
		// the start of today and midnight(1) the start of yesterday.
		GregorianCalendar gc = TimeUtils.newCalendar();
		TimeUtils.resetMidnight(gc);
		gc.add(Calendar.DATE, -daysBack);
		return gc.getTimeInMillis();
	}

	/** Mode 1: the registry finds yesterday missing, the driver walks the device's hourly intervals into it. */
	@Test
	void pollLandsTheMissingDayFromTheDevicesIntervalsAndAWrongPortFails() throws Exception {
		// The intervals are hourly, so the test waits unless at least 30 s remain before the next
		// hour starts.
		clearOfTheNextInterval(3600, 30);
		assumeTrue(TimeUtils.newCalendar().get(Calendar.DAY_OF_YEAR) > 1, "on 1 January the year to date has no day to get");
		// 26 speed bins make each M072 frame 130 bytes; two lanes answer each request with two frames
		StringBuilder speedBins = new StringBuilder("5");
		// The edges are 5 and then 10 to 130 in steps of 5, which gives 1 + 25 = 26 bins.
		for(int edge = 10; edge <= 130; edge += 5) speedBins.append(',').append(edge);
		String port = serialDevice("id=21\nserial=HD21-7\nunits=metric\ninterval=3600\ndays=3\nlanes=North:3,South:7\nlengthbins=6,12\nspeedbins=" + speedBins,
				"08:10:00,0,50,5", "08:20:00,0,70,5", "08:50:00,1,60,12");
		// The socket is closed at once, so the WRONG row points at a port that refuses
		// connections.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Files.createDirectories(home.resolve("config"));
		File config = Files.writeString(home.resolve("config/tps.cfg"), "pollingsystem.connectionstore=FILE\npollingsystem.writetoscreen=false\n").toFile();
		// SSHD polls over the serial pty and WRONG over the closed TCP port, so a single run
		// covers both a success and a failure.
		Files.writeString(home.resolve("config/devices.txt"), "heading\n" + row("SSHD", "X", "X", port) + "\n"
				+ row("WRONG", "127.0.0.1", Integer.toString(closed.getLocalPort()), "X") + "\n");
		// the days since 1 January already landed, but yesterday
		Path landed = Files.createDirectories(home.resolve("temp"));
		// Every day from 1 January up to, but not including, yesterday gets an empty file whose
		// sample range spans that day, named with id 1, so yesterday is the only day missing.
		for(long day = RawFmtUtils.resetYear(TimeUtils.newCalendar()); day < midnight(1); day += TimeUtils.MSEC_IN_DAY) {
			RawTrafficData old = new RawTrafficData();
			old.header.S.SR.set(day, day + TimeUtils.MSEC_IN_DAY);
			RawTrafficDataFileTXTEncoder.writeData(landed.resolve(RawTrafficDataFilename.create("SSHD", TimeUtils.newCalendar(day), 1).toString()).toFile(), old);
		}
		List<String> errors = new ArrayList<>();

		int rc = new TrafficLoggerPollingSystem().doRun(new TrafficLoggerPollingSystem.CommandLineOptions(new String[] {config.getPath(), "1"}),
				(context, th) -> errors.add(context + ": " + th));

		assertEquals(0, rc, errors.toString());
		String yesterday = TimeUtils.simpleDateFormat("yyyy-MM-dd").format(midnight(1));
		// The expected name uses the serial number's hashCode as its id, unlike the id 1 of the
		// files written above.
		String name = RawTrafficDataFilename.create("SSHD", TimeUtils.newCalendar(midnight(1)), "HD21-7".hashCode()).toString();
		// Each day log line loses everything up to its first space, leaving lines such as SSHD
		// 1,1,files,1.
		List<String> log = Files.readAllLines(home.resolve("logs/" + TimeUtils.simpleDateFormat("yyyyMMdd").format(System.currentTimeMillis()) + ".txt"))
				.stream().map(l -> l.substring(l.indexOf(' ') + 1)).collect(Collectors.toList());
		// Either entry number is accepted for the SSHD row.
		assertTrue(log.contains("SSHD 1,1,files,1") || log.contains("SSHD 2,1,files,1"), log.toString());
		assertTrue(log.stream().anyMatch(l -> l.startsWith("SSHD ") && l.contains(",retrieved," + name)), log.toString());
		assertTrue(log.stream().anyMatch(l -> l.startsWith("WRONG ") && l.contains("download_failed")), log.toString());
		List<String> file = Files.readAllLines(landed.resolve(name));
		// The sample range runs from yesterday 00:00 to today 00:00 UTC.
		assertTrue(file.contains("SR\t" + yesterday + "T00:00:00.000Z\t" + TimeUtils.simpleDateFormat("yyyy-MM-dd").format(midnight(0)) + "T00:00:00.000Z"), file.toString());
		assertTrue(file.contains("TD\tm60") && file.contains("SN\tHD21-7") && file.contains("TL\tEllarex Lengths\t6.0\t12.0"), file.toString());
		// channel 1 (lane 0) 08:00: 2 vehicles at 50 and 70 km/h, 10 minutes apart; channel 2 (lane 1): one
		String ch1 = file.stream().filter(l -> l.startsWith("C\t" + yesterday + "T08:00:00.000Z\t1\t")).findFirst().orElseThrow();
		assertTrue(ch1.startsWith("C\t" + yesterday + "T08:00:00.000Z\t1\t2.0\t"), ch1);
		// The mean speed is 60.0, from (50 + 70) / 2, and the maximum is 70.0.
		assertTrue(ch1.contains("\t60.0\t70.0\t599.743\t600.0\t"), ch1);
		assertTrue(file.stream().anyMatch(l -> l.startsWith("C\t" + yesterday + "T08:00:00.000Z\t2\t1.0\t")), file.toString());
		// 24 hourly tallies times 2 channels gives 48 C lines.
		assertEquals(48, file.stream().filter(l -> l.startsWith("C\t")).count());
	}

	/**
	 * Calls the first declared method with that name, so overloads are not told apart;
	 * setAccessible lets it reach private methods, and a failure inside the method arrives wrapped
	 * by invoke.
	 */
	private static Object call(SmartSensorHDPollingLogger logger, String method, Object... args) throws Exception {
		for(Method m : SmartSensorHDPollingLogger.class.getDeclaredMethods())
			if(m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(logger, args);
			}
		throw new NoSuchMethodException(method);
	}

	/**
	 * Over multi-drop, 5-minute intervals are combined into quarter hours, each interval in its own
	 * slot and the averages weighted by volume; empty replies before the first record are passed by.
	 */
	@Test
	void intervalsAreCombinedIntoQuarterHoursAndEmptyRepliesPassed() throws Exception {
		String port = serialDevice("id=22\nserial=HD22-1\nunits=metric\ninterval=300\ndays=3\nlanes=North:3\nlengthbins=6,12\nspeedbins=50,100",
				"08:01:00,0,50,5", "08:02:00,0,50,5", "08:06:00,0,80,5", "08:16:00,0,90,5");
		// The entry is built in code rather than from devices.txt, and its multi-drop address 22
		// matches the device's id=22.
		TrafficLoggerPollingEntry entry = new TrafficLoggerPollingEntry();
		entry.getConnectionDetails().clientStationId = "SSHD";
		entry.getConnectionDetails().deviceID = "SSHD";
		entry.getConnectionDetails().timeZone = "UTC";
		entry.getConnectionDetails().commPort = port;
		entry.getConnectionDetails().baudRate = 9600;
		entry.getConnectionDetails().setDestinationFolder(home.toString());
		entry.getConnectionDetails().otherProps.setProperty("multi-drop", "22");
		SmartSensorHDPollingLogger logger = new SmartSensorHDPollingLogger();
		logger.connect(entry);
		try {
			// Connection happens first; then it waits so that at least 10 s remain in the current
			// 5-minute interval.
			clearOfTheNextInterval(300, 10);
			HD125LoggerDataFile file = new HD125LoggerDataFile("SSHD", 22, "HD22-1", 'N', List.of(0), TimeUtils.newCalendar(midnight(1)));
			call(logger, "getDataTallies", file, 0xFFFF00, 1);
			// The replies to this request carried no record, and the file gained no data.
			assertFalse(file.getData().hasData());

			// latest is the start of the last complete 5-minute interval: at 08:12:30, now %
			// 300000 is 150000, which gives 08:10:00, minus 5 minutes, 08:05:00.
			long now = System.currentTimeMillis(), latest = now - now % 300000 - 300000;
			// Counts the 5-minute intervals from yesterday 08:00 to latest; if latest is today at
			// 09:00, that is 25 h, or 300 intervals.
			call(logger, "getDataTallies", file, (int) ((latest - midnight(1) - 8 * TimeUtils.MSEC_IN_HOUR) / 300000), 1);
			RawTrafficData rtd = new RawTrafficData();
			call(logger, "convertToGCF", file, rtd);

			assertEquals(15, rtd.header.T.TD.minutes);
			VehicleTallyRec first = rtd.tallies().get(0), second = rtd.tallies().get(1);
			assertEquals(midnight(1) + 8 * TimeUtils.MSEC_IN_HOUR, first.time);
			// The 08:00 quarter holds the vehicles of 08:01, 08:02 and 08:06, and their speed
			// average is (50 + 50 + 80) / 3 = 60.
			assertEquals(3.0, first.values.get(motorized));
			assertEquals(60.0, first.values.get(speeda));
			assertEquals(midnight(1) + 8 * TimeUtils.MSEC_IN_HOUR + 15 * TimeUtils.MSEC_IN_MINUTE, second.time);
			// The 08:15 quarter holds only the vehicle of 08:16.
			assertEquals(1.0, second.values.get(motorized));
			assertEquals(4, rtd.tallies().size());
		} finally {
			logger.disconnect();
		}
	}

	private static Z1Message frame(int id, int... payload) {
		Z1Message msg = new Z1Message();
		// The body size counts the payload plus the 3 header bytes that setHeader fills.
		msg.setBody_Size(payload.length + 3);
		msg.body.setHeader(id, 0, 2);
		for(int i = 0; i < payload.length; i++) msg.setBodyValue(i, payload[i]);
		msg.header.setDestination_ALL();
		// The CRC is recomputed last, after the destination is set, so it covers the finished
		// frame.
		msg.recomputeCRC();
		return msg;
	}

	/** Back-to-back frames decode into a chain, sizes above 127 included; a bad checksum throws; clock words. */
	@Test
	void framesChecksumsAndClockWords() throws Exception {
		// an M072 body of 146 bytes: the fixed 33, then 36 length bins; volume 7, first bin 5
		int[] interval = new int[143];
		interval[21] = 7;
		interval[33] = 1;
		interval[34] = 36;
		interval[37] = 5;
		byte[] big = frame(0x72, interval).toByteArray(), clock = frame(0x0E,
				// 14 June 2026, 08:30:15.250: day | month << 5 | year << 9, ms | s << 10 | min << 16 | h << 22
				0x00, 0x0F, 0xD4, 0xCE, 0x02, 0x1E, 0x3C, 0xFA).toByteArray();
		// Both frames go into one buffer, back to back, as they would arrive in a single read.
		byte[] both = new byte[big.length + clock.length];
		System.arraycopy(big, 0, both, 0, big.length);
		System.arraycopy(clock, 0, both, big.length, clock.length);

		SmartSensorHDMessage reply = new SmartSensorHDMessage();
		reply.decodeMessage(both);

		// 143 payload bytes plus the 3 header bytes give 146, a size above 127.
		assertEquals(146, reply.msg.header.Body_Size());
		M00E time = (M00E) SmartSensorHDCommands.SET_GET_SYSTEM_TIME.interpret(reply.msg.nextMessage);
		assertEquals(TimeUtils.newCalendar(2026, 5, 14, 8, 30, 15, 250).getTimeInMillis(), time.dateTime.getTimeInMillis());
		// Unlinking the second frame leaves the M072 frame alone for the interpret call below.
		reply.msg.nextMessage = null;
		M072.M072Data record = ((M072) SmartSensorHDCommands.GET_VARIABLE_SIZE_INTERNAL_DATA.interpret(reply.msg)).records.get(0);
		assertEquals(7, record.volume);
		assertEquals(36, record.lenghtBins.length);
		assertEquals(5, record.lenghtBins[0]);

		// Changing the frame's last byte makes the checksum check fail.
		clock[clock.length - 1]++;
		assertThrows(CRC8Exception.class, () -> new SmartSensorHDMessage().decodeMessage(clock));
	}
}
