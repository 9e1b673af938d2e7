/*
 * Dispatches requests carried in a Properties object to operations on one RR3PollingLogger that
 * lives as long as this instance. apply reads "actionid" as an ActivationOpEnum, and doAction
 * switches on it. Each branch reads its own keys from the same Properties and sends progress,
 * files and errors to the caller's Predicate; a false answer ends the file retrieval and
 * conversion loops early. discover and checkin connect and disconnect by themselves, in a finally
 * block. Other logger operations reuse whatever connection an earlier connect action left on the
 * shared logger, and results come back as plain objects or as Properties built by
 * PropertiesFormatter.
 */
package com.oblario.rr3.polling;

import com.wellalin.geocounts.fileconverters.TrafficServerFileConverterFactory;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntryConfigFileReader_CSV;

import geocounts.GeoCountsRawFileConverter;
import geocounts.GeoCountsRawFileConverterFactory;
import geocounts.GeoCountsRawFileConverterOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import dorrolia.CommPortIdentifierWrapper;
import dorrolia.WrapperFactory;

/**
 * A function that acts as a bridge to an instance of the RR3PollingLogger
 * class.
 * 
 *
 */
public class RR3PollingLoggerActivation implements BiFunction<Properties, Predicate<Object>, Object> {

	/**
	 * Every action uses this one logger, so its connection state carries over between separate
	 * apply calls; for example, a connect action followed by a getinfo action reads status over
	 * the same link.
	 */
	private final RR3PollingLogger logger = new RR3PollingLogger();

	/**
	 * Returns null for a null or unknown name, because valueOf throws in both cases. Callers treat
	 * null as "leave each file's own naming as it is".
	 */
	private RR3DateFileNamingConvention getRR3DateFileNamingConvention(String nameString) {
		try {
			return RR3DateFileNamingConvention.valueOf(nameString);
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public Object apply(Properties inputs, Predicate<Object> callback) throws RuntimeException {
		// An absent or unknown "actionid" makes valueOf throw before the try block, so that
		// exception reaches the caller unwrapped.
		ActivationOpEnum op = ActivationOpEnum.valueOf(inputs.getProperty("actionid"));
		try {
			return doAction(op, inputs, callback);
		} catch (Exception e) {
			// Unchecked exceptions are rethrown as they are so their type survives; checked ones
			// are wrapped because BiFunction.apply cannot declare them.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null for deletefiles, editstation and any constant without a case, since those
	 * branches leave result unset.
	 */
	public Object doAction(ActivationOpEnum op, Properties inputs, Predicate<Object> callback) throws Exception {
		Object result = null;
		switch (op) {
		case version:
			result = "322 12";
			break;

		case getcommports: {
			Map<String, String> res = new HashMap<String, String>();
			Iterable<CommPortIdentifierWrapper> it = WrapperFactory.getCommPortIdentifiers();
			// Each port name maps to its current owner when it is owned, and to "Available"
			// otherwise.
			for (CommPortIdentifierWrapper portWrapper : it) {
				res.put( //
						portWrapper.getName(), //
						portWrapper.isCurrentlyOwned() ? portWrapper.getCurrentOwner() : "Available"//
				);
			}
			result = res;
		}
			break;

		case connect: {
			connect(inputs);
			result = true;
		}
			break;

		case disconnect: {
			disconnect();
			result = true;
		}
			break;

		case isconnected: {
			result = isConnected();
		}
			break;

		case start:
			result = start(inputs, callback);
			break;

		case stop:
			result = stop(callback);
			break;

		case getinfo:
			result = getStatusInfo(inputs, callback);
			break;

		case getfileinfo: {
			RR3DateFileNamingConvention fileNaming = getRR3DateFileNamingConvention(inputs.getProperty("filenaming"));
			// getfileinfo always lists every file, old ones included, whatever "recent" says.
			boolean includeOld = true;
			result = getFileInfo(includeOld, fileNaming, callback);
		}
			break;

		case getfiles:
			result = getFiles(inputs, callback);
			break;

		case getfile: {
			// Uses "downloadfolder" if given, otherwise the logger's destination directory. It
			// fails before any device transfer if that directory does not exist.
			File toDir = null;
			int fileID = Integer.parseInt(inputs.getProperty("fileid"));
			String downloadfolder = inputs.getProperty("downloadfolder");
			if (downloadfolder != null) {
				toDir = new File(downloadfolder);
			} else {
				toDir = logger.getDestinationDir();
			}
			if (!toDir.exists()) {
				throw new IOException("Directory does not exist " + toDir.getAbsolutePath());
			}
			RR3DateFileNamingConvention fileNaming = getRR3DateFileNamingConvention(inputs.getProperty("filenaming"));
			result = getFile(fileID, toDir, fileNaming, callback);
		}
			break;

		case deletefiles:
			deleteFiles();
			break;

		case auditfiles: {
			String inputDir = inputs.getProperty("input");
			String outputFile = inputs.getProperty("output");
			result = auditBinDir(new File(inputDir), new File(outputFile), callback);
		}
			break;

		case organizefiles: {
			String inputDir = inputs.getProperty("input");
			String outputFile = inputs.getProperty("output");
			// A missing "output" key is passed on as null, not as a File.
			result = organizeBinDir(new File(inputDir), outputFile != null ? new File(outputFile) : null, callback);
		}
			break;

		case bin2gcf: {
			String outputDir = inputs.getProperty("output");
			File inputBinOrDir = new File(inputs.getProperty("input"));
			// A directory input converts every bin file the locator finds in it; any other path is
			// treated as a single bin file.
			if (inputBinOrDir.isDirectory()) {
				result = convertBinDir2GCF(inputBinOrDir, new File(outputDir), callback);
			} else {
				result = convertBin2GCF(inputBinOrDir, new File(outputDir), callback);
			}
		}
			break;

		case checkin: {
			CheckinResult result_checkin = doCheckin(inputs, callback);
			result = result_checkin;
		}
			break;

		case discover:
			result = doDiscover(inputs);
			break;

		case editstation:
		default:
			break;
		}
		return result;
	}

	/**
	 * Return information about a checkin operation
	 * 
	 *
	 */
	public static class CheckinResult implements Supplier<List<File>> {
		/**
		 * Holds the latest status reading; when a running device is stopped and reconnected, it is
		 * replaced by the fresh reading.
		 */
		RR3PollingLogger.RR3StatusInformation statusInfo;
		/**
		 * Text returned by the stop command; stays null when the device was not collecting data.
		 */
		String stop;
		/**
		 * Stays null when the device listed no files.
		 */
		List<FileGetResult> files;
		RR3DateFileNamingConvention fileNaming;
		List<RR3DateFile> fileInfo;

		public String serial() {
			return statusInfo.serial();
		}

		/**
		 * Set when the result is constructed, which doCheckin does before connecting, so
		 * duration() covers the whole checkin.
		 */
		private final long started = System.currentTimeMillis();
		File toDir;

		public long duration() {
			return System.currentTimeMillis() - started;
		}

		@Override
		public String toString() {
			return duration() + "\n" + statusInfo + "\n" + this.stop + "\n" + this.fileInfo;
		}

		/**
		 * Builds one line per listed file as "id retrieved size name", for example "3 false 4096
		 * name". Returns null when there is no listing or it is empty.
		 */
		public String getFileInfoString() {
			if ((this.fileInfo == null) || (this.fileInfo.size() == 0)) {
				return null;
			}
			StringBuilder result = new StringBuilder();
			for (RR3DateFile df : this.fileInfo) {
				if (result.length() > 0) {
					result.append('\n');
				}
				result.append( //
						df.getFileID() //
								+ " " + df.retrieved//
								+ " " + df.size() //
								+ " " + df.getName());
			}

			return result.toString();
		}

		public boolean isRunning() {
			if (this.statusInfo == null) {
				return false;
			}
			// Counts as running only when a status has been read and its collecting-data flag is
			// set.
			return this.statusInfo.st.collectingData();
		}

		@Override
		public List<File> get() {
			ArrayList<File> result = new ArrayList<File>();
			if (this.files == null) {
				return result;
			}
			for (FileGetResult r : this.files) {
				if (r.result != null) {
					result.add(r.result);
				}
			}
			return result;
		}
	}

	/**
	 * Connects just long enough to read the status. The finally block disconnects even when the
	 * status read throws.
	 */
	public String doDiscover(Properties inputs) throws Exception {
		connect(inputs);
		try {
			return logger.getStatusInfo().toString();
		} finally {
			disconnect();
		}
	}

	/**
	 * Runs in order: read parameters, connect, read status, stop a running device, disconnect,
	 * reconnect, reread status, then list and retrieve files. Fixed pauses sit between these
	 * device commands.
	 */
	private CheckinResult doCheckin(Properties inputs, Predicate<Object> callback) throws Exception {
		CheckinResult result = new CheckinResult();
		result.fileNaming = getRR3DateFileNamingConvention(inputs.getProperty("filenaming"));
		// The download folder is checked before connecting, so a missing folder fails without
		// opening the port.
		result.toDir = assertToDirParam(inputs);
		boolean allOrRecent = getAllOrRecentParam(inputs);

		connect(inputs);
		try {
			callback.test("Get status");
			result.statusInfo = logger.getStatusInfo();
			callback.test(PropertiesFormatter.toStatusInfoProperties(result.statusInfo));
			callback.test(result.statusInfo.toString());

			if (result.isRunning()) {
				callback.test("Stopping");
				result.stop = stop(callback);
				callback.test("Stopped " + result.stop);
				// Waits 2000 ms after stopping, and 1000 ms on each side of the reconnect.
				Thread.sleep(2 * 1000);
				callback.test("Disconnecting");
				disconnect();

				Thread.sleep(1 * 1000);
				callback.test("Reconnect");
				connect(inputs);
				Thread.sleep(1 * 1000);
				callback.test("Get status");
				result.statusInfo = logger.getStatusInfo();
				callback.test(PropertiesFormatter.toStatusInfoProperties(result.statusInfo));
				callback.test(result.statusInfo.toString());
			}

			Thread.sleep(1 * 1000);
			// allOrRecent is false only when "recent" is exactly "true"; in that case only recent
			// files are listed.
			result.fileInfo = logger.getRR3DataFiles(allOrRecent);
			if (result.fileNaming != null) {
				for (RR3DateFile fi : result.fileInfo) {
					fi.fileNaming = result.fileNaming;
				}
			}
			callback.test(PropertiesFormatter.toFileInfo(result.fileInfo));
			callback.test(result.getFileInfoString());
			Thread.sleep(1 * 1000);
			// Retrieval is skipped for an empty listing, which leaves result.files null.
			if (result.fileInfo.size() > 0) {
				callback.test("Get " + result.fileInfo.size() + " files");
				// Pauses 2000 ms after each file.
				result.files = getFiles(result.fileInfo, result.toDir, result.fileNaming, 2000, callback);
			}
		} finally {
			// The finally block disconnects even when a step above throws.
			disconnect();
		}
		return result;
	}

	private List<File> convertBinDir2GCF(File binDir, File outputDir, Predicate<Object> callback) throws Exception {
		ArrayList<File> result = new ArrayList<File>();
		RR3AuditFilesInDirectory.BinLocator locator = new RR3AuditFilesInDirectory.BinLocator();
		for (RR3AuditFilesInDirectory.RR3FileAuditRec binFile : locator.searchDir(binDir)) {
			try {
				File outputFile = convertBin2GCF(binFile.srcBin, outputDir, callback);
				result.add(outputFile);
			} catch (Exception e) {
				// A failed file is reported to the callback. true skips it and goes on to the next
				// file; false returns the files converted so far.
				boolean doContinue = callback.test(e);
				if (!doContinue) {
					return result;
				}
			}
		}
		return result;
	}

	private File convertBin2GCF(File binFile, File outputDir, Predicate<Object> shouldContinue) throws Exception {
		// A new factory and converter are created for each file.
		GeoCountsRawFileConverterFactory converterFactory = new TrafficServerFileConverterFactory();
		GeoCountsRawFileConverter converter = converterFactory.newConverter("diamond_ubf");
		boolean canConvert = converter.canConvert(binFile);
		if (!canConvert) {
			// In a directory run, this exception goes to the callback like any other per-file
			// error.
			throw new CannotDecodeFile(binFile);
		}
		GeoCountsRawFileConverterOptions options = converter.createOptions();
		// A null outputDir writes the converted file next to the bin file.
		String f = converter.convert(binFile, outputDir != null ? outputDir : binFile.getParentFile(), options,
				shouldContinue);

		return new File(outputDir, f);
	}

	/**
	 * Unchecked, and carries the rejected file so a handler can report which input failed.
	 */
	public static class CannotDecodeFile extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final File binFile;

		CannotDecodeFile(File f) {
			super("Cannot decode this file " + f.getName());
			this.binFile = f;
		}
	}

	private int auditBinDir(File auditBinDir, File outputCSV, Predicate<Object> callback) throws Exception {
		RR3AuditFilesInDirectory auditor = new RR3AuditFilesInDirectory(outputCSV);
		try {
			return auditor.execute(auditBinDir, callback);
		} finally {
			// The auditor is closed in finally, so its CSV output is released even when execute
			// throws.
			auditor.close();
		}
	}

	private int[] organizeBinDir(File auditBinDir, File outputDir, Predicate<Object> callback) throws Exception {
		RR3OrganizeFilesInDirectory auditor = new RR3OrganizeFilesInDirectory();
		return auditor.execute(auditBinDir, outputDir, callback);
	}

	private Properties getStatusInfo(Properties inputs, Predicate<Object> callback) throws Exception {

		// inputs and callback are not used; the status is read over the current connection and
		// flattened to Properties.
		RR3PollingLogger.RR3StatusInformation status = logger.getStatusInfo();

		return PropertiesFormatter.toStatusInfoProperties(status);
	}

	private List<Properties> getFileInfo(boolean includeOld, RR3DateFileNamingConvention fileNaming,
			Predicate<Object> callback) throws Exception {
		List<RR3DateFile> files = logger.getRR3DataFiles(includeOld);
		if (fileNaming != null) {
			for (RR3DateFile rr3 : files) {
				rr3.fileNaming = fileNaming;
			}
		}
		return PropertiesFormatter.toFileInfo(files);
	}

	private TrafficLoggerPollingEntry createConnectionDetails(Properties p) throws Exception {
		String configfile = p.getProperty("configfile");
		// A config file with at least one entry takes priority. Without the key, or when the file
		// has no entries, the connection is built from the individual properties.
		if (configfile != null) {
			TrafficLoggerPollingEntry result = createConnectionFromConfigFile(configfile);
			if (result != null) {
				return result;
			}
		}
		return createConnectionFromProperties(p);
	}

	private TrafficLoggerPollingEntry createConnectionFromConfigFile(String configfile) throws Exception {
		File cF = new File(configfile);
		TrafficLoggerPollingEntryConfigFileReader_CSV csvReader = new TrafficLoggerPollingEntryConfigFileReader_CSV(cF);
		csvReader.load(null, null, 1);
		try {
			Iterator iterator = csvReader.entries().iterator();
			if (!iterator.hasNext()) {
				return null;
			}
			// Only the first entry is used; any later entries are ignored.
			return (TrafficLoggerPollingEntry) iterator.next();
		} finally {
			csvReader.close();
		}
	}

	private TrafficLoggerPollingEntry createConnectionFromProperties(Properties p) throws Exception {
		TrafficLoggerPollingEntry result = new TrafficLoggerPollingEntry();
		result.getConnectionDetails().commPort = p.getProperty("commport");
		// The baud rate defaults to 9600 when "baud" is missing; a non-numeric value throws
		// NumberFormatException.
		result.getConnectionDetails().baudRate = Integer.parseInt(p.getProperty("baud", "9600"));
		result.getConnectionDetails().timeZone = p.getProperty("timezone");

		result.getConnectionDetails().setDestinationFolder(p.getProperty("downloadfolder"));
		// The connection type is always set to "rr3" on this path.
		result.getConnectionDetails().connection_type = "rr3";
		return result;

	}

	private void connect(Properties p) throws Exception {
		// Connection details are rebuilt from the given properties on every connect.
		TrafficLoggerPollingEntry connection = createConnectionDetails(p);
		logger.connect(connection);
	}

	private void disconnect() throws Exception {
		logger.disconnect();
	}

	private Boolean isConnected() {
		return logger.connected();
	}

	public static class FileGetResult implements Supplier<File> {

		/**
		 * Set when the target path could not be freed or when retrieval threw.
		 */
		public Exception error;
		/**
		 * The planned local path, assigned before retrieval is tried.
		 */
		public File result;
		public final RR3DateFile original;

		FileGetResult(RR3DateFile o) {
			this.original = o;
		}

		@Override
		public String toString() {
			// Shows the path if one is set, then the error, then the device file name.
			if (this.result != null) {
				return this.result.toString();
			}
			if (this.error != null) {
				return this.error.toString();
			}
			return this.original.getName();
		}

		@Override
		public File get() {
			return this.result;
		}
	}

	public List<FileGetResult> getFiles(Properties inputs, Predicate<Object> callback) throws Exception {
		// Uses the existing connection; this method does not connect.
		File toDir = assertToDirParam(inputs);
		RR3DateFileNamingConvention fileNaming = getRR3DateFileNamingConvention(inputs.getProperty("filenaming"));
		boolean allOrRecent = getAllOrRecentParam(inputs);
		// The files are filed under the serial, which the listing takes from the general status.
		logger.getGS();
		List<RR3DateFile> rr3files = logger.getRR3DataFiles(allOrRecent);

		// Passes a pause of 0, so files are fetched back to back, unlike in checkin.
		return getFiles(rr3files, toDir, fileNaming, 0, callback);
	}

	private File assertToDirParam(Properties inputs) throws Exception {
		File toDir = null;
		String downloadfolder = inputs.getProperty("downloadfolder");
		if (downloadfolder != null) {
			toDir = new File(downloadfolder);
		} else {
			toDir = logger.getDestinationDir();
		}

		// Reached when no folder key was given and the logger has no destination directory either.
		if (toDir == null) {
			throw new IOException("Download directory not specified");
		}
		if (!toDir.exists()) {
			throw new IOException("Download directory does not exist " + toDir.getAbsolutePath());
		}
		return toDir;
	}

	private boolean getAllOrRecentParam(Properties inputs) {
		String r = inputs.getProperty("recent");
		if (r != null) {
			// Only the exact string "true" selects recent files; "TRUE" or "yes" still select all.
			return !r.equals("true");
		}
		return true;
	}

	public List<FileGetResult> getFiles(List<RR3DateFile> rr3files, File toDir, RR3DateFileNamingConvention fileNaming,
			long sleepAfterRetrieve, Predicate<Object> callback) throws InterruptedException {
		// The first pass applies the naming and sets each target path to toDir/serial/name; the
		// second pass retrieves.
		ArrayList<FileGetResult> result = new ArrayList<FileGetResult>();
		for (RR3DateFile dataFile : rr3files) {
			if (fileNaming != null) {
				dataFile.fileNaming = fileNaming;
			}

			FileGetResult dest = new FileGetResult(dataFile);
			dest.result = new File(new File(toDir, dataFile.serial), dataFile.getName());
			result.add(dest);
		}
		// Retrieves from the last listed file to the first; for example, a listing of three
		// fetches index 2, then 1, then 0.
		for (int i = result.size() - 1; i >= 0; i--) {
			FileGetResult dest = result.get(i);
			// The file name is offered to the callback before each retrieval. false returns the
			// full list at once, and untried entries keep only their paths.
			if (!callback.test(dest.original.getName())) {
				return result;
			}
			// An existing file is renamed aside. When no free suffix is left, an error is recorded
			// and retrieval is skipped.
			if (!makeRoomForFile(dest.result)) {
				dest.error = new IOException("File exists " + dest.result.getAbsolutePath());
			}
			if (dest.error == null) {
				try {
					RR3PollingLogger.RetrieveRR3DataEvent retrieveEvent = new RR3PollingLogger.RetrieveRR3DataEvent(
							dest.original, dest.result);
					logger.doRetrieveRR3Data(retrieveEvent);
				} catch (Exception e) {
					// A retrieval failure is recorded on its entry only, and the loop goes on with
					// the next file.
					dest.error = e;
				}
			}
			if (sleepAfterRetrieve > 0) {
				Thread.sleep(sleepAfterRetrieve);
			}
			// Reports the file when it exists on disk after the attempt, otherwise the error. When
			// neither is set, nothing is reported.
			if (dest.result.exists()) {
				callback.test(dest.result);
			} else if (dest.error != null) {
				callback.test(dest.error);
			}
		}
		return result;
	}

	public File getFile(int fileID, File toDir, RR3DateFileNamingConvention fileNaming, Predicate<Object> callback)
			throws Exception {
		// Lists all files, old ones included, and takes the first one whose ID matches.
		List<RR3DateFile> files = logger.getRR3DataFiles(true);
		RR3DateFile dataFile = null;
		for (RR3DateFile f : files) {
			if (f.getFileID() == fileID) {
				dataFile = f;
				break;
			}
		}
		if (dataFile == null) {
			throw new Exception("File not found on device " + fileID);
		}
		if (fileNaming != null) {
			dataFile.fileNaming = fileNaming;
		}
		// Writes straight into toDir, without the serial subfolder that the list version of
		// getFiles adds.
		File toFile = new File(toDir, dataFile.getName());
		if (!makeRoomForFile(toFile)) {
			throw new IOException("File exists " + toFile.getAbsolutePath());
		}

		RR3PollingLogger.RetrieveRR3DataEvent retrieveEvent = new RR3PollingLogger.RetrieveRR3DataEvent(dataFile,
				toFile);
		return logger.doRetrieveRR3Data(retrieveEvent);
	}

	public void deleteFiles() throws Exception {
		logger.deleteFiles();
	}

	/**
	 * Creates a missing parent folder (one level only, with mkdir). If the target exists, it is
	 * renamed to the first free name from name.1 to name.999; for example, with data.bin.1 taken,
	 * data.bin becomes data.bin.2. Returns false when all 999 are taken or the rename fails.
	 */
	private boolean makeRoomForFile(File toFile) {
		if (!toFile.getParentFile().exists()) {
			toFile.getParentFile().mkdir();
		}
		if (toFile.exists()) {
			for (int i = 1; i < 1000; i++) {
				File newFilename = new File(toFile.getParentFile(), toFile.getName() + '.' + i);
				if (!newFilename.exists()) {
					return toFile.renameTo(newFilename);
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * callback is not used; returns the text the logger gives back for stop.
	 */
	private String stop(Predicate<Object> callback) throws Exception {
		return logger.stop();
	}

	/**
	 * Sends "start" followed by stationid, info1, info2 and user, in that order; a missing key
	 * becomes a null element.
	 */
	private Object start(Properties p, Predicate<Object> callback) throws Exception {
		return logger.runExtendedCommand(new String[] { "start", p.getProperty("stationid"), p.getProperty("info1"),
				p.getProperty("info2"), p.getProperty("user") }, null);
	}

	/** The various actions of this activation handler */
	public static enum ActivationOpEnum {
		/**
		 * The constant names are the exact, case-sensitive values accepted for "actionid".
		 */
		version, // Test that this action is supported
		getcommports, // Get the names of connected serial ports
		connect, // Connect to the device
		disconnect, // Disconnect from the device
		isconnected, // Check if connected to device
		start, // Start the device running
		stop, // Stop the device from collecting data
		getinfo, // Get status info from the device
		getfileinfo, // Get information about files on the device
		getfiles, // Get multiple files from the device
		getfile, // Get a single file from the device
		deletefiles, // Tell the device to delete files
		auditfiles, // Audit a directory of downloaded files
		organizefiles, // Organize a directory of downloaded files
		bin2gcf, // Convert Bin file(s) into GCF file(s)
		/**
		 * Accepted, but doAction does nothing for it and returns null.
		 */
		editstation, // Edit the station details on the device
		checkin, // All in one op
		discover // Check that the device is connected, and is an RR3 device

	}

	/** Convert various records to Properties to be passed to activation framework */
	static class PropertiesFormatter {

		/**
		 * The general status writes its own keys first, then the fixed keys here replace any with
		 * the same name. Lanes give "lanecount_0", "lanecount_1" and so on, one per array slot.
		 */
		static Properties toStatusInfoProperties(RR3PollingLogger.RR3StatusInformation status) {

			Properties result = new Properties();
			status.gs.addToProperties(result);
			result.setProperty("time", Long.toString(status.st.getTime()));
			result.setProperty("running", Boolean.toString(status.st.collectingData()));
			result.setProperty("files", Integer.toString(status.st.numFilesInFlashMemory));
			result.setProperty("memory", Integer.toString(status.st.totalMemoryUsed));
			result.setProperty("battery", Integer.toString(status.st.curentBatteryFuelLevelPct));
			for (int lane = 0; lane < status.st.totalCountNumberVehicleLane.length; lane++) {
				result.setProperty("lanecount_" + lane, Integer.toString(status.st.totalCountNumberVehicleLane[lane]));
			}
			result.setProperty("degreesc", Integer.toString(status.st.getTemperatureDegreesC()));

			return result;
		}

		private static List<Properties> toFileInfo(List<RR3DateFile> files) {
			ArrayList<Properties> result = new ArrayList<Properties>();

			for (RR3DateFile rr3 : files) {
				Properties p = toFileInfo(rr3);
				result.add(p);
			}

			return result;
		}

		/**
		 * The file's own properties are added first, so the fixed keys below take precedence over
		 * any with the same name.
		 */
		private static Properties toFileInfo(RR3DateFile rr3) {
			Properties p = new Properties();
			rr3.addToProperties(p);

			p.setProperty("id", Integer.toString(rr3.getFileID()));
			p.setProperty("retrieved", Boolean.toString(rr3.retrieved));
			p.setProperty("timefrom", Long.toString(rr3.getFirstDate()));
			p.setProperty("minutes", Integer.toString(rr3.numberOfMinutes));
			p.setProperty("size", Long.toString(rr3.size()));
			p.setProperty("filename", rr3.getName());
			return p;
		}
	}

}
