/*
 * Runs the file-transfer polling drivers against local FTP, SFTP and HTTP relay servers, all
 * serving one temp `site` folder. Each test writes remote files with `remote`, builds a config
 * home with `makeHome` and either polls it through `TrafficLoggerPollingSystem.doRun` or reads one
 * entry and lists its waiting files directly. `poll` fails the test if the error handler was
 * called, then returns the lines of the day log. Assertions compare what landed in `temp` or in a
 * destination folder with what stayed on the site.
 */
package com.wellalin.ftp.polling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystem;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfigFileReader;
import com.wellalin.pollingsystem.db.LoggerPriorityEnum;
import com.wellalin.sftp.polling.SftpPollingLogger;

import com.sun.net.httpserver.HttpServer;

import standins.FtpServer;
import standins.RelayServer;
import standins.SftpServer;

/**
 * The file-transfer drivers (ftp, sftp, irdimgftp, the four isinc formats and gcrelay) polled by
 * the polling system on a temp home (FILE store) from the FTP, SFTP and relay stand-ins started here.
 */
@Timeout(60)
class FileTransferPollingTest {

	@TempDir
	Path home;
	/**
	 * The remote root: the FTP and SFTP servers both serve this folder, and the relay serves its
	 * `relay` subfolder.
	 */
	private Path site;
	private FtpServer ftp;
	private SftpServer sftp;
	/**
	 * Filled by the error handler passed to `doRun`; `poll` requires it to stay empty.
	 */
	private final List<String> errors = new ArrayList<>();

	@BeforeEach
	void startServers() throws Exception {
		site = Files.createDirectories(home.resolve("site"));
		Path keys = home.resolve("authorized_keys");
		// A fresh 2048-bit RSA pair for each test. The private key goes to `id_rsa` for
		// `sftpLogsInWithTheKeyFile`, and the public key goes to the server's authorized keys.
		KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		key.writePrivateKey(home.resolve("id_rsa").toString());
		key.writePublicKey(keys.toString(), "test");
		// Port 0 gives each server a free port, which `row` reads back. Both servers accept the
		// user tps with the password secret.
		ftp = FtpServer.start(0, site.toFile(), "tps", "secret");
		sftp = SftpServer.start(0, site.toFile(), "tps", "secret", keys.toFile());
	}

	@AfterEach
	void stopServers() throws Exception {
		ftp.stop();
		sftp.stop();
	}

	private void remote(String... paths) throws Exception {
		for (String path : paths) {
			Path f = site.resolve(path);
			Files.createDirectories(f.getParent());
			// The content names the path, so a test can tell which remote file landed.
			Files.writeString(f, "data of " + path);
		}
	}

	/** A devices file row: one try, the server's port, then delete, flatten and binary. */
	private String row(String device, String format, String dest, String pattern, boolean sftpPort, String remote, String password, boolean delete) {
		// `sftpPort` chooses which server's port goes into the row. The first row field is "true",
		// the device ID is the third, and delete is the third field from the end.
		return String.join(",", "true", "X", device, device, format, "X", dest, pattern, "X", "X", "5", "1", "127.0.0.1",
				Integer.toString(sftpPort ? sftp.getPort() : ftp.getPort()), remote, "X", "X", "X", "tps", password, "X", "X",
				"X", "X", "download", "X", "X", Boolean.toString(delete), "false", "true");
	}

	private File makeHome(String... rows) throws Exception {
		Path config = Files.createDirectories(home.resolve("config"));
		// FILE keeps connection details in the config files rather than a database; the matcher
		// reads its operands and rules from the two files below.
		Files.writeString(config.resolve("tps.cfg"), String.join("\n", "pollingsystem.connectionstore=FILE",
				"pollingsystem.writetoscreen=false", "pollingsystem.matcher.operandfile=operands.txt",
				"pollingsystem.matcher.rulefile=rules.txt", ""));
		// The device M takes only .txt files.
		Files.writeString(config.resolve("operands.txt"), "M,1,name,\\.txt$\n");
		Files.writeString(config.resolve("rules.txt"), "M,true,text,1\n");
		// The devices file's first line is a heading, and the entries follow it.
		Files.writeString(config.resolve("devices.txt"), "heading\n" + String.join("\n", rows) + "\n");
		return config.resolve("tps.cfg").toFile();
	}

	private List<String> poll(String... rows) throws Exception {
		File config = makeHome(rows);
		// The arguments are the config path and "1". The lambda records every error the run
		// reports, and a zero return means the run itself succeeded.
		assertEquals(0, new TrafficLoggerPollingSystem().doRun(
				new TrafficLoggerPollingSystem.CommandLineOptions(new String[] {config.getPath(), "1"}),
				(context, th) -> errors.add(context + ": " + th)));
		assertEquals(List.of(), errors);
		// The day log is the file in `logs` whose name is eight digits followed by .txt.
		File[] logs = home.resolve("logs").toFile().listFiles((dir, name) -> name.matches("\\d{8}\\.txt"));
		// Drops everything up to the first space of each line, leaving entries such as "M
		// 1,1,files,1".
		return Files.readAllLines(logs[0].toPath()).stream().map(l -> l.substring(l.indexOf(' ') + 1)).collect(Collectors.toList());
	}

	/** The files below the folder, as relative paths. */
	private static Set<String> files(Path folder) throws Exception {
		// A folder that was never created counts as empty, so tests can assert that nothing
		// landed.
		if (!Files.exists(folder))
			return Set.of();
		try (Stream<Path> walk = Files.walk(folder)) {
			// A TreeSet keeps the relative paths sorted and unique.
			return walk.filter(Files::isRegularFile).map(p -> folder.relativize(p).toString()).collect(Collectors.toCollection(TreeSet::new));
		}
	}

	@Test
	void ftpFetchesMatchedFilesDeletesThemAndSkipsThoseAlreadyPresent() throws Exception {
		remote("data/a.txt", "data/b.txt", "data/c.part", "data/sub/d.txt", "data2/e.txt");
		Files.createDirectories(home.resolve("temp/M"));
		// A file with this name is already in M's temp folder, so the poll must not overwrite it.
		Files.writeString(home.resolve("temp/M/b.txt"), "old");

		// Only M deletes (last argument true). K's relative root "data2" also resolves against the
		// served folder.
		List<String> log = poll(row("M", "ftp", "X", "ftp", false, "/data", "secret", true),
				row("K", "ftp", "X", "ftp", false, "data2", "secret", false));

		// M: c.part fails the matcher, b.txt is already here, the subfolder is not entered.
		assertTrue(log.contains("M 1,1,files,1"), log.toString());
		// a.txt is the only file M fetched, which is why the log reports one file.
		assertEquals("data of data/a.txt", Files.readString(home.resolve("temp/M/a.txt")));
		assertEquals("old", Files.readString(home.resolve("temp/M/b.txt")));
		// The deleted a.txt is the only file gone from the remote folder.
		assertEquals(Set.of("b.txt", "c.part", "sub/d.txt"), files(site.resolve("data")));
		// K: no rules, no delete.
		assertEquals(Set.of("e.txt"), files(home.resolve("temp/K")));
		// K does not delete, so e.txt stays on the server.
		assertEquals(Set.of("e.txt"), files(site.resolve("data2")));
	}

	@Test
	void sftpWithPassword() throws Exception {
		remote("data/a.txt", "data/b.txt");

		List<String> log = poll(row("S", "sftp", "X", "sftp", true, "/data", "secret", false));

		assertTrue(log.contains("S 1,1,completed"), log.toString());
		assertEquals("data of data/b.txt", Files.readString(home.resolve("temp/S/b.txt")));
		// SFTP without matcher rules takes both files.
		assertEquals(Set.of("a.txt", "b.txt"), files(home.resolve("temp/S")));
	}

	@Test
	void aWrongPasswordFailsWithTheDriversOwnError() throws Exception {
		remote("data/a.txt", "ird/20261214.sys");

		List<String> log = poll(row("F", "ftp", "X", "ftp", false, "/data", "wrong", false),
				row("S", "sftp", "X", "sftp", true, "/data", "wrong", false),
				row("I", "irdimgftp", "X", "S/N", false, "/ird/", "wrong", false));

		assertTrue(log.contains("F 1,1,download_failed,Failed to connect"), log.toString());
		// The SFTP driver reports a bad login differently from the two FTP-based ones.
		assertTrue(log.contains("S 2,1,download_failed,Device not responding to instructions"), log.toString());
		assertTrue(log.contains("I 3,1,download_failed,Failed to connect"), log.toString());
		// None of the three entries leaves anything in temp.
		assertEquals(Set.of(), files(home.resolve("temp")));
	}

	@Test
	void irdimgftpTakesTheDayFilesOfItsFolder() throws Exception {
		remote("ird/20261214.sys", "ird/20261215.sys", "ird/notes.txt");

		List<String> log = poll(row("I", "irdimgftp", "X", "S/N", false, "/ird/", "secret", false));

		// notes.txt is not a day file, so two files are fetched, and they keep their `ird` folder
		// under temp/I.
		assertTrue(log.contains("I 1,1,files,2"), log.toString());
		assertEquals(Set.of("ird/20261214.sys", "ird/20261215.sys"), files(home.resolve("temp/I")));
	}

	@Test
	void isincFormatsReadTheirFixedFolders() throws Exception {
		remote("cf/veh_rcrd/20261214.sys", "cf/veh_rcrd/day/20261213.sys", "dcol/veh_rcrd/20261215.sys",
				"cf/jpeg_archive/1_1_1.jpg", "cf/jpeg_archive/20261214/2_1_1.jpg", "dcol/jpeg_arch/20261214/3_1_1.jpg");
		// W3 and W4 name their destination folders in the row; the image formats leave theirs as
		// "X" and land in temp under their device ID.
		String w3 = home.resolve("w3").toString(), w4 = home.resolve("w4").toString();

		List<String> log = poll(row("W3", "isincdataw3", w3, "ftp", true, "X", "secret", false),
				row("W4", "isincdataw4", w4, "ftp", true, "X", "secret", false),
				row("I3", "isinciamgew3", "X", "ftp", true, "X", "secret", false),
				row("I4", "isincimagew4", "X", "ftp", true, "X", "secret", false));

		// Data: flat, the subfolder is not entered; images: recursive, the subfolders kept.
		assertEquals(Set.of("20261214.sys"), files(Path.of(w3)));
		assertEquals(Set.of("20261215.sys"), files(Path.of(w4)));
		// Each image entry reads its fixed image folder with subfolders and keeps the relative
		// paths; I3 takes the two images under `cf/jpeg_archive`.
		assertEquals(Set.of("I3/1_1_1.jpg", "I3/20261214/2_1_1.jpg", "I4/20261214/3_1_1.jpg"), files(home.resolve("temp")));
		// I3 is the third row, and its two images are counted.
		assertTrue(log.contains("I3 3,1,files,2"), log.toString());
		// Nothing deleted on the unit.
		assertTrue(Files.exists(site.resolve("cf/jpeg_archive/1_1_1.jpg")));
	}

	@Test
	void gcrelayFetchesTheFilesOfStation505FromTheSupplyChain() throws Exception {
		remote("relay/sc1/usdotdemo/505_202612140100_1.TXT", "relay/sc1/usdotdemo/505_202612140200_2.TXT",
				"relay/sc1/usdotdemo/506_202612140100_3.TXT", "relay/sc1/other/505_202612140300_4.TXT");
		HttpServer relay = RelayServer.start(0, site.resolve("relay").toFile());
		try {
			// The device ID 505 is the station, "sc1" is the remote folder, and the user name
			// column gives the reference. Files of station 506 or of another reference are left
			// alone.
			List<String> log = poll(String.join(",", "true", "X", "505", "R", "gcrelay", "X", "X", "S/N", "X", "X", "5", "1",
					"http://127.0.0.1", Integer.toString(relay.getAddress().getPort()), "sc1", "X", "X", "X", "usdotdemo", "X", "X", "X", "X", "X", "download"));

			assertTrue(log.contains("R 1,1,files,2"), log.toString());
			// Files land under temp named by the station ID 505, not the device column R.
			assertEquals("data of relay/sc1/usdotdemo/505_202612140200_2.TXT", Files.readString(home.resolve("temp/505/505_202612140200_2.TXT")));
			assertEquals(Set.of("505_202612140100_1.TXT", "505_202612140200_2.TXT"), files(home.resolve("temp/505")));
		} finally {
			// Stops the relay with no delay, whether or not the poll passed.
			relay.stop(0);
		}
	}

	@Test
	void gcrelayTakesTheStationAndTheReferenceOfItsEntry() throws Exception {
		// The user name column names the reference.
		remote("relay/sc1/acct2/506_202612140100_3.TXT", "relay/sc1/acct2/505_202612140100_1.TXT", "relay/sc1/usdotdemo/506_202612140200_4.TXT");
		HttpServer relay = RelayServer.start(0, site.resolve("relay").toFile());
		try {
			// Station 506 with reference acct2: only the 506 file in acct2 may come, not the 505
			// file in acct2 or the 506 file under usdotdemo.
			poll(String.join(",", "true", "X", "506", "R", "gcrelay", "X", "X", "S/N", "X", "X", "5", "1",
					"http://127.0.0.1", Integer.toString(relay.getAddress().getPort()), "sc1", "X", "X", "X", "acct2", "X", "X", "X", "X", "X", "download"));

			assertEquals(Set.of("506_202612140100_3.TXT"), files(home.resolve("temp/506")));
		} finally {
			relay.stop(0);
		}
	}

	/** An entry of the devices file, read as the polling system reads it. */
	private TrafficLoggerPollingEntry entry(String row) throws Exception {
		File config = makeHome(row);
		// The device ID is the third field of the row.
		return new TrafficLoggerPollingSystemConfigFileReader().read(home.toFile(), config, LoggerPriorityEnum.normal)
				.getDeviceConfiguration().getByDeviceID(row.split(",")[2]);
	}

	private static Set<String> waiting(TrafficLogger logger, TrafficLoggerPollingEntry entry) throws Exception {
		// Must connect before listing; the finally block disconnects even if listing fails.
		logger.connect(entry);
		try {
			Set<String> names = new TreeSet<>();
			for (TrafficLoggerDataFile f : logger.getDataFilesWaiting(false))
				names.add(((FTPTrafficLoggerDataFile) f).getFullPathToRemoteFile().replace("//", "/"));
			return names;
		} finally {
			logger.disconnect();
		}
	}

	@Test
	void aRecursiveListingGivesTheMatcherThePathsBelowTheRoot() throws Exception {
		remote("data/a.txt", "data/x.part", "data/sub/b.txt", "data/sub/deeper/c.txt", "data/sub/deeper/y.part");
		TrafficLoggerPollingEntry entry = entry(row("M", "ftp", "X", "ftp", false, "data", "secret", false));
		// The database store's recursivedownload property.
		entry.getConnectionDetails().setRecursivedownload(true);

		// The listing recurses, the matcher still removes the .part files, and the relative root
		// "data" comes back as "/data".
		assertEquals(Set.of("/data/a.txt", "/data/sub/b.txt", "/data/sub/deeper/c.txt"), waiting(new FTPPollingLogger(), entry));
	}

	@Test
	void sftpLogsInWithTheKeyFile() throws Exception {
		remote("data/a.txt");
		// No password: a password would be taken as the key's passphrase.
		TrafficLoggerPollingEntry entry = entry(row("S", "sftp", "X", "sftp", true, "/data", "X", false));
		// The private key written in `startServers` replaces the password for the login.
		entry.getConnectionDetails().privateKeyFile = home.resolve("id_rsa").toFile();

		assertEquals(Set.of("/data/a.txt"), waiting(new SftpPollingLogger(), entry));
	}
}
