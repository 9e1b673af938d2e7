/*
 * Checks three Viper paths: the viper driver through PollingHome runs in modes 1, 5 and 8, the
 * ViperConverterObserver turning an FTP-landed Viper file into text, and
 * ViperPentagonNetPollingLogger listing and fetching hourly files from FtpServer. Setup writes
 * vehicles.txt, with a site 600 minutes ahead of UTC and two lanes of different sensor spacing,
 * and starts FtpServer on a site folder that ViperDevice fills per test. The PentagonNet tests
 * keep a per-station registry file, BASS01.txt in the destination folder, of hours already
 * fetched; getDataFilesWaiting leaves those out and retrieveData adds to it only when a file
 * lands.
 */
package com.rallavik.viper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.PollingHome;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemDownloadFile;

import standins.FtpServer;
import standins.ViperDevice;

/** The viper driver, the Viper converter observer and the ViperPentagonNet FTP logger. */
@Timeout(60)
class ViperPollingTest {

	@TempDir
	Path dir;
	private Path site;
	private File vehicles;
	private FtpServer ftp;

	@BeforeEach
	void startSite() throws Exception {
		site = Files.createDirectories(dir.resolve("site"));
		// Each lane line gives lane number, direction and sensor spacing; each vehicle gives
		// seconds into the hour, lane, a speed, axle weights and axle spacings.
		vehicles = Files.writeString(dir.resolve("vehicles.txt"), String.join("\n", "# test site", "station=BASS01", "utcoffset=600",
				"lane=1,E,3000", "lane=2,W,2500",
				"vehicle=12.250,1,96.0,4200 4100 4100,4.10 1.30",
				"vehicle=3599.900,2,90.0,900 850,2.50", "")).toFile();
		// The server serves the site folder to user tps with password secret.
		ftp = FtpServer.start(0, site.toFile(), "tps", "secret");
	}

	@AfterEach
	void stopSite() {
		// Stopped after each test so the next starts on a fresh port.
		ftp.stop();
	}

	/** Its info names no status and no quick poll, so these modes end in the code's own answers. */
	@Test
	void theViperDriverAnswersEachModeWithWhatItDoesNotOffer() throws Exception {
		PollingHome home = new PollingHome(dir.resolve("home"));
		// Row VP1 uses the viper driver with no remote folder.
		File config = home.config("", PollingHome.row("VP1", "viper", "X", "S/N", 1, "X", "X", "X", "download"));

		assertEquals(0, home.run(config, 1));
		// Mode 5 is the quick poll the log then reports as not supported.
		assertEquals(0, home.run(config, 5));
		assertEquals(0, home.run(config, 8));

		List<String> log = home.dayLog();
		assertTrue(log.contains("VP1 1,1,download_failed,Function not available: getDataFilesWaiting"), log.toString());
		assertTrue(log.contains("VP1 1,0,connecting,Mode not supported: QuickPoll"), log.toString());
		assertTrue(log.contains("VP1 1,1,completed"), log.toString());
		assertEquals(List.of(), home.errors);
	}

	/**
	 * Speed from the lane's sensor spacing and the time between its sensors, axle spacings from the
	 * speed, weights in kg, times in the site's time; a file that is no Viper file is left and the
	 * poll goes on.
	 */
	@Test
	void aLandedViperFileIsConvertedToTextByTheObserver() throws Exception {
		// Parsed in the default time zone; the converted file is named by the same yyMMddHH hour.
		long hour = new SimpleDateFormat("yyyyMMddHH").parse("2026121417").getTime();
		ViperDevice.write(vehicles, site.toFile(), hour);
		// A .vbv file with no Viper content and a file with no extension share the folder; neither
		// may stop the poll or produce output.
		Files.writeString(site.resolve("2026/261214/notes.vbv"), "not a Viper file");
		Files.writeString(site.resolve("2026/261214/README"), "no dot");
		Path out = Files.createDirectories(dir.resolve("converted"));
		PollingHome home = new PollingHome(dir.resolve("home"));
		// The observer acts on files landed by ftp devices and writes into the folder given as
		// init_param.
		String observer = "pollingsystem.observer.0.classname=com.rallavik.viper.ViperConverterObserver\n"
				+ "pollingsystem.observer.0.device_type=ftp\npollingsystem.observer.0.init_param=" + out + "\n";

		assertEquals(0, home.run(home.config(observer, PollingHome.row("VB1", "ftp", "X", "ftp", ftp.getPort(), "/2026/261214", "tps", "secret", "download")), 1));

		assertTrue(home.dayLog().contains("VB1 1,1,completed"), home.dayLog().toString());
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The site's 600-minute offset puts local time 10 hours after UTC.
		String local = utc.format(hour + 10 * 3600000L);
		// The first vehicle: 12.250 s into the hour, three axles weighing 4200+4100+4100=12400,
		// spacings 4.10+1.30=5.40; the second at 3599.900 s reads 59:59.900 with weight
		// 900+850=1750.
		assertEquals("0,BASS01," + local + ":00,600\r\n"
				+ "1," + local + ":00:12.250,1,E,96.0,3,12400,5.40,4.10 1.30,4200 4100 4100\r\n"
				+ "1," + local + ":59:59.900,2,W,90.0,2,1750,2.50,2.50,900 850\r\n",
				Files.readString(out.resolve("VB1/26121417.txt")));
		// Only the real Viper file was converted.
		assertEquals(List.of("26121417.txt"), List.of(out.resolve("VB1").toFile().list()));
	}

	private TrafficLoggerPollingEntry entry(String password, String remote) {
		TrafficLoggerPollingEntry entry = new TrafficLoggerPollingEntry();
		entry.getConnectionDetails().clientStationId = "BASS01";
		entry.getConnectionDetails().IPAddress = "127.0.0.1";
		entry.getConnectionDetails().port = ftp.getPort();
		entry.getConnectionDetails().userName = "tps";
		entry.getConnectionDetails().password = password;
		entry.getConnectionDetails().binaryTransferMode = true;
		// null leaves the logger at the server's starting folder.
		entry.getConnectionDetails().remoteFolder = remote;
		entry.getConnectionDetails().setDestinationFolder(dir.resolve("dest").toFile());
		return entry;
	}

	/**
	 * The hours of the last 21 days before today not in the station's registry, newest first, each
	 * fetched from wellalin/BassHwy/20yy/yymmdd/yymmddhh.vbv and then registered, so the next poll
	 * leaves it out.
	 */
	@Test
	void pentagonNetListsTheUnregisteredHoursAndFetchesThem() throws Exception {
		GregorianCalendar gc = new GregorianCalendar();
		// Midnight of today in the default zone; the listing covers the 21 days before it.
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		long midnight = gc.getTimeInMillis();
		File folder = site.resolve("wellalin/BassHwy").toFile();
		File lastHour = ViperDevice.write(vehicles, folder, midnight - 3600000L);
		File hourBefore = ViperDevice.write(vehicles, folder, midnight - 2 * 3600000L);
		// Registering the third hour before midnight removes exactly one hour from the listing.
		String registered = new SimpleDateFormat("yyyy/yyMMdd/yyMMddHH").format(midnight - 3 * 3600000L) + ".vbv";
		Files.createDirectories(dir.resolve("dest"));
		Files.writeString(dir.resolve("dest/BASS01.txt"), registered + "\n");
		ViperPentagonNetPollingLogger logger = new ViperPentagonNetPollingLogger();
		logger.connect(entry("secret", null));
		List<File> landed = new ArrayList<File>();
		try {
			TrafficLoggerDataFile[] files = logger.getDataFilesWaiting(false);

			// 21 days of 24 hours is 504, less the one registered hour.
			assertEquals(21 * 24 - 1, files.length);
			// files[0] is the newest hour, the one just before midnight, named relative to
			// wellalin/BassHwy.
			assertEquals(site.relativize(lastHour.toPath()).toString().substring("wellalin/BassHwy/".length()), files[0].getName());
			assertFalse(List.of(files).stream().anyMatch(f -> f.getName().equals(registered)));
			for (int i = 0; i < 2; i++) {
				TrafficLoggerPollingSystemDownloadFile[] storage = {new TrafficLoggerPollingSystemDownloadFile(dir.resolve("dest").toFile(), null, "h" + i + ".vbv")};
				assertEquals(1, files[i].numberOfLandedFiles());
				// Each retrieve lands the file into the single storage entry and appends the hour
				// to BASS01.txt.
				logger.retrieveData(files[i], storage, null, false, false, null);
				landed.add(storage[0].getDownloadFile());
			}
			TrafficLoggerDataFile[] again = logger.getDataFilesWaiting(false);
			// The two fetched hours now drop out as well, leaving 501, and the listing starts at
			// the third.
			assertEquals(21 * 24 - 3, again.length);
			assertEquals(files[2].getName(), again[0].getName());
			// Registered hours are appended in fetch order after the existing line.
			assertEquals(List.of(registered, files[0].getName(), files[1].getName()), Files.readAllLines(dir.resolve("dest/BASS01.txt")));
		}
		finally {
			// Disconnect runs even when an assertion fails, so the FTP session is closed before
			// ftp.stop.
			logger.disconnect();
		}
		assertArrayEquals(Files.readAllBytes(lastHour.toPath()), Files.readAllBytes(landed.get(0).toPath()));
		assertArrayEquals(Files.readAllBytes(hourBefore.toPath()), Files.readAllBytes(landed.get(1).toPath()));
	}

	/** An hour the site lacks lands nothing and stays unregistered, so the next poll asks for it again. */
	@Test
	void pentagonNetLeavesAnHourTheSiteLacksDue() throws Exception {
		Files.createDirectories(site.resolve("wellalin/BassHwy"));
		ViperPentagonNetPollingLogger logger = new ViperPentagonNetPollingLogger();
		logger.connect(entry("secret", null));
		try {
			TrafficLoggerDataFile[] files = logger.getDataFilesWaiting(false);
			TrafficLoggerPollingSystemDownloadFile[] storage = {new TrafficLoggerPollingSystemDownloadFile(dir.resolve("dest").toFile(), null, "h.vbv")};
			// files[0], the newest hour, has no file on the site.
			logger.retrieveData(files[0], storage, null, false, false, null);

			assertFalse(storage[0].getDownloadFile().exists());
			// Nothing was registered, so all 504 hours are still listed.
			assertEquals(21 * 24, logger.getDataFilesWaiting(false).length);
		}
		finally {
			logger.disconnect();
		}
	}

	@Test
	void pentagonNetConnectsIntoTheRemoteFolderAndReportsAFolderOrLoginItCannotHave() throws Exception {
		Files.createDirectories(site.resolve("wellalin/BassHwy"));

		new ViperPentagonNet().connect(entry("secret", "wellalin/BassHwy").getConnectionDetails());
		// Both a valid remote folder and none at all connect.
		new ViperPentagonNet().connect(entry("secret", null).getConnectionDetails());
		assertEquals("Cannot cd: nosuch", assertThrows(Exception.class, () -> new ViperPentagonNet().connect(entry("secret", "nosuch").getConnectionDetails())).getMessage());
		// A wrong password ends in the polling system's connection exception, not a general one.
		assertThrows(com.wellalin.pollingsystem.TrafficLoggerConnectionException.class, () -> new ViperPentagonNet().connect(entry("wrong", null).getConnectionDetails()));
	}
}
