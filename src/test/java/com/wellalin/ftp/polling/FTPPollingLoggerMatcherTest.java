/*
 * Reads a config with operand and rule files through the config file reader, then runs the FTP
 * logger's getDataFilesWaiting over a fixed in-memory listing to see which names pass. A subclass
 * replaces newConn with a connection that answers every listing with the same six entries and
 * every other message with true, so no server is needed. Operands are single tests (a name regex,
 * size bounds, an age). A white-list rule admits a file only when all of its operands hold, and a
 * black-list rule then drops it.
 */
package com.wellalin.ftp.polling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.pollingsystem.TrafficLoggerConnection;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfig;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfigFileReader;
import com.wellalin.pollingsystem.db.LoggerPriorityEnum;
import com.wellalin.wimshot.ConnectionDetails;

/**
 * The white- and black-list rules of config/operands.txt and config/rules.txt, loaded by the config
 * reader and applied by the FTP logger to a remote folder's listing.
 */
class FTPPollingLoggerMatcherTest {

	/**
	 * Set one hour before the class loads; only e.csv carries the current time, so it alone trips
	 * the fresh rule's maxage operand of 5.
	 */
	private static final long HOUR_AGO = System.currentTimeMillis() - 3600 * 1000;

	/** The remote folder: name, size, modify time. */
	private static final List<LSTrafficLoggerMessage> LISTING = List.of(
			entry("a.csv", 10, HOUR_AGO),
			entry("b.txt", 10, HOUR_AGO),
			entry("big.txt", 500, HOUR_AGO),
			entry("tmp_c.csv", 10, HOUR_AGO),
			entry("d.csv", 0, HOUR_AGO),
			entry("e.csv", 10, System.currentTimeMillis()));

	/**
	 * Writes a FILE-store home with three ftp devices sharing one destination and reads it back.
	 * ST2 has no operands or rules, and ST3's second rule names operand 9, which ST3 never
	 * defines.
	 */
	private static TrafficLoggerPollingSystemConfig readConfig(Path home) throws Exception {
		Path config = Files.createDirectories(home.resolve("config"));
		Files.createDirectories(home.resolve("logs"));
		String dest = Files.createDirectories(home.resolve("in")).toString();
		Files.writeString(config.resolve("tps.properties"), String.join("\n",
				"pollingsystem.connectionstore=FILE",
				"pollingsystem.matcher.operandfile=operands.txt",
				"pollingsystem.matcher.rulefile=rules.txt"));
		// The heading line names the positional columns that the rows follow; fields the matcher
		// does not use are left empty.
		Files.writeString(config.resolve("devices.txt"), String.join("\n",
				"active,spare,station,device,format,tz,dest,pattern,s1,s2,wait,tries,ip,port,remote,s3,specific,phone,user,password,comport,baud",
				"true,,ST1,,ftp,,"+ dest + ",ftp,,,5,1,127.0.0.1,21,/,,,,,,,",
				"true,,ST2,,ftp,,"+ dest + ",ftp,,,5,1,127.0.0.1,21,/,,,,,,,",
				"true,,ST3,,ftp,,"+ dest + ",ftp,,,5,1,127.0.0.1,21,/,,,,,,,"));
		// deviceID,operandID,type,ruleData
		Files.writeString(config.resolve("operands.txt"), String.join("\n",
				"ST1,1,name,\\.csv$",
				"ST1,2,name,^/tmp_",
				"ST1,3,maxsize,0",
				"ST1,4,maxage,5",
				"ST1,5,name,\\.txt$",
				"ST1,6,minsize,100",
				"ST3,1,name,\\.csv$"));
		// deviceID,whitelist,ruleName,operandID...
		Files.writeString(config.resolve("rules.txt"), String.join("\n",
				"ST1,true,csv,1",
				"ST1,true,bigtext,5,6",
				"ST1,false,partial,2",
				"ST1,false,empty,3",
				"ST1,false,fresh,4",
				"ST3,true,csv,1,9"));
		return new TrafficLoggerPollingSystemConfigFileReader().read(home.toFile(), config.resolve("tps.properties").toFile(), LoggerPriorityEnum.normal);
	}

	/** The names the FTP logger would download from the listing for the device. */
	private static Set<String> filesWaiting(TrafficLoggerPollingSystemConfig config, String deviceID) throws Exception {
		// The anonymous subclass overrides only newConn, so connect and getDataFilesWaiting run
		// the real logger code over ListingConnection.
		FTPPollingLogger logger = new FTPPollingLogger() {
			@Override
			protected TrafficLoggerConnection newConn() {
				return new ListingConnection();
			}
		};
		// Connect must come first because it builds the device's rules; this is why the unknown
		// operand of ST3 fails here rather than while listing.
		logger.connect(config.getDeviceConfiguration().getByDeviceID(deviceID));
		Set<String> names = new TreeSet<String>();
		for (TrafficLoggerDataFile f : logger.getDataFilesWaiting(false))
			names.add(f.getName());
		return names;
	}

	@Test
	void whiteListedFilesPassUnlessABlackListRuleHolds(@TempDir Path home) throws Exception {
		TrafficLoggerPollingSystemConfig config = readConfig(home);

		// a.csv is white-listed by name, big.txt by name and size together; b.txt is too small;
		// tmp_c.csv, the empty d.csv and the fresh e.csv are black-listed.
		assertEquals(Set.of("a.csv", "big.txt"), filesWaiting(config, "ST1"));
		// A device without rules takes every file.
		assertEquals(Set.of("a.csv", "b.txt", "big.txt", "tmp_c.csv", "d.csv", "e.csv"), filesWaiting(config, "ST2"));
	}

	@Test
	void aRuleNamingAnUnknownOperandFailsTheConnect(@TempDir Path home) throws Exception {
		TrafficLoggerPollingSystemConfig config = readConfig(home);

		// Operand 9 is absent from operands.txt, so the exception surfaces through filesWaiting at
		// the connect step.
		assertThrows(TrafficLoggerConnectionException.class, () -> filesWaiting(config, "ST3"));
	}

	/**
	 * A plain file entry with a fixed name, size and modify time in milliseconds.
	 */
	private static LSTrafficLoggerMessage entry(String name, long size, long modified) {
		return new LSTrafficLoggerMessage() {
			public String getName() { return name; }
			public boolean isDir() { return false; }
			public long size() { return size; }
			public long getModifyDate() { return modified; }
		};
	}

	/** Answers the logger's change of folder and its listing with LISTING. */
	private static class ListingConnection extends TrafficLoggerConnection {
		@Override
		public void connect(ConnectionDetails conn) {
		}

		@Override
		public void disConnect() {
		}

		/**
		 * Each listing request gets a fresh reply holding a copy of LISTING, so the logger may
		 * change that list without touching the shared one. Any other message, such as the change
		 * of folder, simply succeeds.
		 */
		@Override
		public TrafficLoggerMessage sendMessage(TrafficLoggerMessage message, long timeOut) {
			if (message instanceof FTPLSTrafficLoggerMessage) {
				FTPLSTrafficLoggerMessage result = new FTPLSTrafficLoggerMessage(".");
				result.setResponse(new ArrayList<LSTrafficLoggerMessage>(LISTING));
				return result;
			}
			return new FTPBooleanMessage(true);
		}

		@Override
		public TrafficLoggerMessage createResponse() {
			return null;
		}

		@Override
		public boolean connected() {
			return true;
		}
	}
}
