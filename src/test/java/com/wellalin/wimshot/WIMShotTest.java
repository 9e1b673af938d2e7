/*
 * Starts WIMShot in this JVM through its private run method, or in a child JVM, on a temporary
 * home with a local HTTP server as the camera. It then checks the uplinked XML and JPEG files, the
 * logs and the status file. configure writes the home's folders, station, trap rules and
 * properties. run drives the program on its own thread until a condition holds, then deletes the
 * pid file to stop it; files, dayLog and the parser read back what it produced. Runs that need
 * pseudo-terminals or a virtual display are skipped when socat or Xvfb is not on the PATH.
 */
package com.wellalin.wimshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleXMLParser;
import com.wellalin.wimshot.api.ExternalEventHandler;

/** WIMShot run as main runs it (its run method), on a temp home, against an HTTP camera. */
@Timeout(60)
class WIMShotTest {

	/**
	 * Each method gets a fresh temporary home, deleted after it, so no run sees another run's
	 * files.
	 */
	@TempDir
	Path home;
	/**
	 * Started before and stopped after every method, on a free port.
	 */
	private HttpServer camera;
	private String cameraUrl;

	/** The stand-in camera: a 320x240 blue JPEG. */
	@BeforeEach
	void startCamera() throws Exception {
		// Solid blue has a blue component of 255, so no photo pixel passes hasYellow's
		// blue-below-100 test; any yellow in an output image comes from WIMShot's banner.
		BufferedImage photo = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = photo.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 320, 240);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Encoded once; every request gets the same bytes.
		ImageIO.write(photo, "jpg", jpeg);
		camera = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		camera.createContext("/", exchange -> {
			// The length is the exact JPEG size, sent before the body.
			exchange.sendResponseHeaders(200, jpeg.size());
			exchange.getResponseBody().write(jpeg.toByteArray());
			exchange.close();
		});
		camera.start();
		// The '/' context answers any path, so '/camera.jpg' is only a name.
		cameraUrl = "http://127.0.0.1:" + camera.getAddress().getPort() + "/camera.jpg";
	}

	@AfterEach
	void stopCamera() {
		// Stops at once, without waiting for open exchanges.
		camera.stop(0);
	}

	/** A home with station WS1, its folders and the given trap rules; returns the config file. */
	static Path configure(Path home, String traps, String... lines) throws Exception {
		// Creates the folders a run writes to; the XML output folder of station WS1 is made in
		// advance.
		Files.createDirectories(home.resolve("config"));
		Files.createDirectories(home.resolve("logs"));
		Files.createDirectories(home.resolve("temp"));
		Files.createDirectories(home.resolve("out/xml/WS1"));
		// A single station, WS1, with two lanes, matching wimshot.numberoflanes below.
		Files.writeString(home.resolve("config/stations.xml"), "<stations><station clientid=\"WS1\" lanes=\"2\"/></stations>");
		// With traps null no traps.xml is written, which leaves TrapManager without rules, so only
		// vehicles of more than two axles are trapped.
		if (traps != null)
			Files.writeString(home.resolve("config/traps.xml"), "<rules>" + traps + "</rules>");
		Path config = home.resolve("config/wimshot.properties");
		// The default lines come first and the caller's lines last, so a caller can add keys or
		// state one again, as the FTP runs do with uplinktype, imgdir and datasourcedir; the
		// trafficserver uplink puts images and XML into the folders under out.
		Files.writeString(config, String.join("\n", "wimshot.numberoflanes=2",
				"wimshot.monitoringdevice.description=test device",
				"wimshot.monitoringdevice.samplefreq=100",
				"wimshot.output.uplinktype=trafficserver",
				"wimshot.output.imgdir=" + home.resolve("out/img"),
				"wimshot.output.datasourcedir=" + home.resolve("out/xml"),
				String.join("\n", lines)) + "\n");
		return config;
	}

	/**
	 * Runs WIMShot on the config until done holds (or at once when it returns by itself), then
	 * stops it by deleting the pid file, as an operator does.
	 */
	static void run(Path config, BooleanSupplier done) throws Throwable {
		// run(String) is private, so it is reached by reflection and made accessible.
		Method run = WIMShot.class.getDeclaredMethod("run", String.class);
		run.setAccessible(true);
		// A one-element array carries an exception out of the thread that runs WIMShot.
		Throwable[] failure = new Throwable[1];
		Thread main = new Thread(() -> {
			try {
				run.invoke(new WIMShot(), config.toString());
			} catch (InvocationTargetException e) {
				failure[0] = e.getCause();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		main.start();
		// The pid file lies in the home, two levels above home/config/wimshot.properties.
		File pid = config.getParent().getParent().resolve(WIMShot.PID_FILE).toFile();
		// Polls every 50 ms until done holds or run has returned by itself, as it does at the end
		// of test mode or after a failed start.
		while (main.isAlive() && !done.getAsBoolean())
			Thread.sleep(50);
		// Deleting the pid file is the stop signal; if run has already returned, the file may be
		// gone and delete simply returns false.
		pid.delete();
		main.join(30000);
		// If WIMShot is still running 30 s after the delete, the method fails instead of leaving
		// it running.
		assertFalse(main.isAlive(), "WIMShot stops when its pid file is deleted");
		// A failure inside WIMShot is rethrown only after WIMShot has stopped.
		if (failure[0] != null)
			throw failure[0];
	}

	/**
	 * A folder that does not exist yet reads as empty, so done conditions can poll it from the
	 * start; names come sorted, which the comparison of image lists relies on.
	 */
	static List<Path> files(Path dir) throws Exception {
		if (!Files.isDirectory(dir))
			return Collections.emptyList();
		try (Stream<Path> s = Files.list(dir)) {
			return s.sorted().toList();
		}
	}

	/**
	 * Joins the day logs, the files named by eight digits and .txt, in name order; other files in
	 * logs, such as status.txt, are left out.
	 */
	static String dayLog(Path home) throws Exception {
		StringBuilder result = new StringBuilder();
		for (Path p : files(home.resolve("logs")))
			if (p.getFileName().toString().matches("\\d{8}\\.txt"))
				result.append(Files.readString(p));
		return result.toString();
	}

	/**
	 * For use as a done condition: a failed read counts as not found.
	 */
	static boolean dayLogContains(Path home, String text) {
		try {
			return dayLog(home).contains(text);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Builds a vehicle XML in which the first axle has spacing 0 and each later one 3.0 m, and the
	 * seconds of the time are 1 followed by id % 10, with 250 ms; id 7 gives 17.250, which shows
	 * in file names as 143017250.
	 */
	private static String vehicleXml(int id, int lane, double speed, double... masses) {
		StringBuilder axles = new StringBuilder();
		for (int i = 0; i < masses.length; i++)
			axles.append("<axle mass=\"" + masses[i] + "\" spacing=\"" + (i == 0 ? 0 : 3.0) + "\"/>");
		return "<vehicle><id>" + id + "</id><date>2024-03-05</date><time>14:30:1" + id % 10 + ".250</time><lane>" + lane
				+ "</lane><speed>" + speed + "</speed><length>12.0</length><axles>" + axles + "</axles></vehicle>";
	}

	@Test
	void liveRunWithRandomVehiclesUplinksOnlyTrappedOnesAndStopsWhenThePidFileGoes() throws Throwable {
		// Class 1 is for five or more axles, class 2 for exactly four axles at 100 km/h or more.
		Path config = configure(home, "<rule class=\"1\"><condition field=\"axles\" min=\"5\"/></rule>"
				+ "<rule class=\"2\"><condition field=\"axles\" min=\"4\" max=\"4\"/><condition field=\"speed\" min=\"100\"/></rule>",
				"wimshot.numberofcameras=1", "wimshot.camera.0.typeid=http", "wimshot.camera.0.source=" + cameraUrl,
				"wimshot.monitoringdevice.format=transmetricrandom", "wimshot.monitoringdevice.config=lanes=2;speed=100",
				"wimshot.monitoringdevice.lanecamera.1=0", "wimshot.monitoringdevice.lanecamera.2=0");
		Path xml = home.resolve("out/xml/WS1");
		run(config, () -> {
			try {
				return files(xml).size() >= 2;
			} catch (Exception e) {
				return false;
			}
		});

		// After the stop, no pid file is left in the home.
		assertTrue(files(home).stream().noneMatch(p -> p.endsWith(WIMShot.PID_FILE)));
		List<Path> uplinked = files(xml);
		assertTrue(uplinked.size() >= 2);
		for (Path p : uplinked) {
			Vehicle veh = new VehicleXMLParser().parseVehicle(p.toFile());
			// && binds tighter than ||, so this reads as five or more axles, or four axles at 100
			// km/h or more.
			assertTrue(veh.numberOfAxles() >= 5 || veh.numberOfAxles() == 4 && veh.getSpeed() >= 100, p + " is trapped");
			// Each uplink carries one image, from the single camera shared by both lanes.
			assertEquals(1, veh.getImg());
			// The photo's name is the XML's name with the trailing underscore, number and .xml
			// replaced by '_0.jpg', the first photo.
			assertTrue(Files.exists(home.resolve("out/img/WS1/" + p.getFileName().toString().replaceAll("_\\d+\\.xml$", "_0.jpg"))));
		}
		String status = Files.readString(home.resolve("logs/status.txt"));
		// The status file counts as many uplinks as there are XML files.
		assertTrue(status.contains("wimshot.uplink.number=" + uplinked.size()), status);
		// A run this short shows an uptime beginning 0:00.
		assertTrue(status.contains("server.uptime=0:00"), status);
		String log = dayLog(home);
		assertTrue(log.contains("controller Starting traffic monitoring device: 'test device' at WS1"), log);
		assertTrue(log.contains("systemtest Photo taken: 0"), log);
		assertEquals(1, files(home.resolve("temp")).size());
	}

	/** Records what the external event API is given. */
	public static class RecordingHandler implements ExternalEventHandler {
		/**
		 * WIMShot creates the handler from the class name in the config, so the calls can be seen
		 * only through this static list; it is synchronized because the calls come from threads
		 * other than the one running the assertions.
		 */
		static final List<String> events = Collections.synchronizedList(new ArrayList<>());

		public void vehicleEvent(String stationId, Vehicle veh, int trapId, Image[] img) {
			events.add(stationId + " " + veh.getId() + " trap " + trapId + " images " + img.length);
		}

		public void init() {
			events.add("init");
		}

		public void stop() {
			events.add("stop");
		}

		public String getDescription() {
			return "recorder";
		}
	}

	@Test
	void vehicleFilesWithBannerClipsAndExternalHandler() throws Throwable {
		Path incoming = Files.createDirectories(home.resolve("incoming"));
		// a has five axles of 6+8+8+7+7 = 36 t and meets the 30 t rule 1; b has three axles and 20
		// t at 104 km/h on lane 2 and meets rule 2; c has two axles and 2 t at 80 km/h and meets
		// neither.
		Files.writeString(incoming.resolve("a.xml"), vehicleXml(1, 1, 90, 6, 8, 8, 7, 7));
		Files.writeString(incoming.resolve("b.xml"), vehicleXml(2, 2, 104, 6, 7, 7));
		Files.writeString(incoming.resolve("c.xml"), vehicleXml(3, 1, 80, 1, 1));
		// The list is static and outlives each run, so it is emptied first.
		RecordingHandler.events.clear();
		// no deleteafterread: each file is read once by default
		Path config = configure(home, "<rule class=\"1\"><condition field=\"gvw\" min=\"30\"/></rule>"
				+ "<rule class=\"2\"><condition field=\"axles\" min=\"3\"/><condition field=\"speed\" min=\"100\"/></rule>",
				"wimshot.numberofcameras=1", "wimshot.camera.0.typeid=http", "wimshot.camera.0.source=" + cameraUrl,
				"wimshot.externaleventhandler=" + RecordingHandler.class.getName(),
				"wimshot.monitoringdevice.format=transmetricxml", "wimshot.monitoringdevice.source=" + incoming,
				"wimshot.monitoringdevice.lanecamera.1=0", "wimshot.monitoringdevice.lanecamera.2=0",
				"wimshot.monitoringdevice.lanecamera.2.0.filter.0=quadrant3",
				"wimshot.monitoringdevice.lanecamera.2.0.filter.1=quadrant2",
				"wimshot.output.addbanner=true");
		Path xml = home.resolve("out/xml/WS1");
		run(config, () -> {
			try {
				// Four events are init and the three vehicles; stop comes only after the pid file
				// is deleted.
				return files(xml).size() >= 2 && RecordingHandler.events.size() >= 4;
			} catch (Exception e) {
				return false;
			}
		});

		// Every vehicle file has been taken out of the incoming folder.
		assertEquals(List.of(), files(incoming));
		List<String> events = RecordingHandler.events;
		// Exactly five events, init, one per vehicle and stop, so no vehicle is reported twice.
		assertEquals(5, events.size(), events.toString());
		assertEquals("init", events.get(0));
		assertEquals("stop", events.get(4));
		// The untrapped vehicle c still reaches the handler, with trap -99 and one image.
		assertTrue(events.containsAll(List.of("WS1 1 trap 1 images 1", "WS1 2 trap 2 images 2", "WS1 3 trap -99 images 1")), events.toString());
		List<String> images = files(home.resolve("out/img/WS1")).stream().map(p -> p.getFileName().toString()).toList();
		// Lane 2 applies its two quadrant filters, which gives b two clips, _0 and _1; c is not
		// trapped and leaves neither an image nor an XML file.
		assertEquals(List.of("1_20240305_143011250_0.jpg", "2_20240305_143012250_0.jpg", "2_20240305_143012250_1.jpg"), images);
		assertEquals(2, files(xml).size());
		// the lane 2 clips are quadrants of the 320x240 photo; each image carries the yellow banner
		BufferedImage clip = ImageIO.read(home.resolve("out/img/WS1/2_20240305_143012250_1.jpg").toFile());
		// A quadrant of 320 × 240 is 160 × 120.
		assertEquals(160, clip.getWidth());
		assertEquals(120, clip.getHeight());
		BufferedImage full = ImageIO.read(home.resolve("out/img/WS1/1_20240305_143011250_0.jpg").toFile());
		assertEquals(320, full.getWidth());
		// A yellow pixel in the top 32 rows shows the banner; rows 200 to 239 hold only the blue
		// photo.
		assertTrue(hasYellow(full, 0, 0, 320, 32), "banner text");
		assertFalse(hasYellow(full, 0, 200, 320, 40), "photo below the banner and schematic");
	}

	@Test
	void ftpUplinkStoresImagesAndXmlOnTheServer() throws Throwable {
		// createDirectories returns ftp/img/WS1, and two parents up is the folder the FTP server
		// serves.
		Path served = Files.createDirectories(home.resolve("ftp/img/WS1")).getParent().getParent();
		Files.createDirectories(served.resolve("xml"));
		Path incoming = Files.createDirectories(home.resolve("incoming"));
		Files.writeString(incoming.resolve("a.xml"), vehicleXml(7, 1, 90, 6, 8, 8));
		// Port 0 picks a free port; the user name and password here are the ones the config logs
		// in with.
		standins.FtpServer ftp = standins.FtpServer.start(0, served.toFile(), "wimshot", "secret");
		try {
			// These output lines come after configure's defaults: the uplink becomes FTP, and the
			// image and XML folders become paths on the server.
			Path config = configure(home, null, "wimshot.numberofcameras=1", "wimshot.camera.0.typeid=http",
					"wimshot.camera.0.source=" + cameraUrl, "wimshot.monitoringdevice.format=transmetricxml",
					"wimshot.monitoringdevice.source=" + incoming, "wimshot.monitoringdevice.lanecamera.1=0",
					"wimshot.output.uplinktype=ftp", "wimshot.output.address=127.0.0.1:" + ftp.getPort(),
					"wimshot.output.username=wimshot", "wimshot.output.password=secret",
					"wimshot.output.imgdir=/img", "wimshot.output.datasourcedir=/xml");
			// Done when the one XML file has reached the server.
			run(config, () -> {
				try {
					return files(served.resolve("xml")).size() == 1;
				} catch (Exception e) {
					return false;
				}
			});
		} finally {
			// The server stops even when the run fails.
			ftp.stop();
		}
		// The name is made from lane 1 and the 14:30:17.250 time of id 7.
		Path xml = served.resolve("xml/1_20240305_143017250_1.xml");
		assertEquals(7, new VehicleXMLParser().parseVehicle(xml.toFile()).getId());
		// The uploaded photo is the full camera image, 320 pixels wide.
		assertEquals(320, ImageIO.read(served.resolve("img/WS1/1_20240305_143017250_0.jpg").toFile()).getWidth());
		// Apart from names starting with 'test_', nothing is left in temp after the upload.
		assertEquals(List.of(), files(home.resolve("temp")).stream().filter(p -> !p.getFileName().toString().startsWith("test_")).toList());
	}

	@Test
	void ftpUplinkWithAWrongPasswordStopsTheStart() throws Throwable {
		Path incoming = Files.createDirectories(home.resolve("incoming"));
		Files.writeString(incoming.resolve("a.xml"), vehicleXml(7, 1, 90, 6, 8, 8));
		standins.FtpServer ftp = standins.FtpServer.start(0, Files.createDirectories(home.resolve("ftp")).toFile(), "wimshot", "secret");
		try {
			// The same setup with a wrong password and no cameras.
			Path config = configure(home, null, "wimshot.numberofcameras=0", "wimshot.monitoringdevice.format=transmetricxml",
					"wimshot.monitoringdevice.source=" + incoming, "wimshot.output.uplinktype=ftp",
					"wimshot.output.address=127.0.0.1:" + ftp.getPort(), "wimshot.output.username=wimshot",
					"wimshot.output.password=wrong", "wimshot.output.imgdir=/img", "wimshot.output.datasourcedir=/xml");
			// not a start that drops every vehicle it reads
			assertThrows(Exception.class, () -> run(config, () -> !Files.exists(incoming.resolve("a.xml"))));
		} finally {
			ftp.stop();
		}
		// The day log records the failed login together with the server's port and the user name.
		assertTrue(dayLog(home).contains("login to 127.0.0.1:" + ftp.getPort() + " as wimshot failed"), dayLog(home));
	}

	/**
	 * True if a file of that name in any PATH folder is executable; used to skip runs whose helper
	 * programs are missing.
	 */
	static boolean onPath(String program) {
		for (String dir : System.getenv("PATH").split(File.pathSeparator))
			if (new File(dir, program).canExecute())
				return true;
		return false;
	}

	@Test
	void hitrac100TriggerTakesThePhotoAndTheAnprRecordIsTheVehicle() throws Throwable {
		assumeTrue(onPath("socat"), "socat is not installed: the hitrac100 run is not tested");
		Path anpr = home.resolve("ttyANPR"), trigger = home.resolve("ttyTRIG");
		List<Process> pairs = new ArrayList<>();
		try {
			for (Path port : List.of(anpr, trigger))
				pairs.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + port + "b").start());
			// Waits up to 10 s for all four links.
			for (long end = System.currentTimeMillis() + 10000; !Stream.of(anpr, trigger, Path.of(anpr + "b"), Path.of(trigger + "b")).allMatch(Files::exists)
					&& System.currentTimeMillis() < end;)
				Thread.sleep(20);
			// Both ports are named to the serial library, joined by the path separator.
			System.setProperty("gnu.io.rxtx.SerialPorts", anpr + File.pathSeparator + trigger);
			// a new pty may fail the serial library's first look
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
				try {
					// Both ports must be known to WrapperFactory before WIMShot starts; an
					// exception means not yet.
					if (dorrolia.WrapperFactory.getPortIdentifier(anpr.toString()) != null && dorrolia.WrapperFactory.getPortIdentifier(trigger.toString()) != null)
						break;
				} catch (Exception e) {
					// not yet
				}
			}
			// Only lane 2 has a camera, camera 0.
			Path config = configure(home, null, "wimshot.numberofcameras=1", "wimshot.camera.0.typeid=http",
					"wimshot.camera.0.source=" + cameraUrl, "wimshot.monitoringdevice.format=hitrac100",
					"wimshot.monitoringdevice.config=anpr=" + anpr + ";camera=" + trigger,
					"wimshot.monitoringdevice.lanecamera.2=0");
			// The vehicles to send are made by parsing XML written to temp files in the home.
			Vehicle truck = new VehicleXMLParser().parseVehicle(writeTemp(vehicleXml(4711, 2, 87, 6.5, 8.25, 7.5)));
			Vehicle car = new VehicleXMLParser().parseVehicle(writeTemp(vehicleXml(4712, 1, 95, 0.8, 0.7)));
			Path xml = home.resolve("out/xml/WS1");
			boolean[] sent = new boolean[1];
			run(config, () -> {
				try {
					// The sent flag limits the send to a single call, made only once the pid file
					// exists.
					if (Files.exists(home.resolve(WIMShot.PID_FILE)) && !sent[0]) {
						sent[0] = true;
						standins.Hitrac100Unit.send(new File(trigger + "b"), new File(anpr + "b"), 100, List.of(car, truck));
					}
					// Done when one XML file is uplinked.
					return files(xml).size() == 1;
				} catch (Exception e) {
					return false;
				}
			});
		} finally {
			// The property and the socat processes are cleaned up even on failure.
			System.clearProperty("gnu.io.rxtx.SerialPorts");
			pairs.forEach(Process::destroy);
		}
		// without trap rules only the 3-axle truck is trapped; its photo comes from lane 2's camera
		Vehicle veh = new VehicleXMLParser().parseVehicle(home.resolve("out/xml/WS1/2_20240305_143011200_1.xml").toFile());
		// Id, speed, axle mass and length are those of the truck's XML: 4711, 87 km/h, 8.25 t on
		// axle 1 and 12.0 m.
		assertEquals(4711, veh.getId());
		assertEquals(87, veh.getSpeed());
		assertEquals(3, veh.numberOfAxles());
		assertEquals(8.25, veh.getAxle(1).getMass());
		assertEquals(12.0, veh.getLength());
		assertEquals(1, veh.getImg());
		assertTrue(Files.exists(home.resolve("out/img/WS1/2_20240305_143011200_0.jpg")));
		// The run logs no 'error'.
		assertFalse(dayLog(home).contains("error"), dayLog(home));
	}

	private File writeTemp(String content) throws Exception {
		// The temp file lies in the home, so it is removed along with the TempDir.
		return Files.writeString(Files.createTempFile(home, "veh", ".xml"), content).toFile();
	}

	/** Runs a java program in its own JVM on this class path with jmf/ first, returning its exit code. */
	private int java(Path jmf, String display, String... mainAndArgs) throws Exception {
		// The java binary of the running JVM, with jmf first on the class path.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				jmf + File.pathSeparator + System.getProperty("java.class.path")));
		command.addAll(List.of(mainAndArgs));
		// Standard error is merged into standard output, and both go to java.out in the home.
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(home.resolve("java.out").toFile());
		// DISPLAY points the child at the Xvfb display.
		pb.environment().put("DISPLAY", display);
		Process p = pb.start();
		// Fails if the child has not ended within 60 s.
		assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS), "ends");
		return p.exitValue();
	}

	@Test
	void testModeSavesAHundredPhotosOfEachCameraFromTheJmfCaptureDeviceAndTheHttpCamera() throws Throwable {
		assumeTrue(onPath("Xvfb"), "Xvfb is not installed: JMF's player needs a display, test mode is not tested");
		// -displayfd 1 makes Xvfb choose a free display and print its number on standard output;
		// -nolisten tcp keeps it off the network.
		Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try {
			// The first line read is the display number, turned into ':' plus that number.
			String display = ":" + new java.io.BufferedReader(new java.io.InputStreamReader(xvfb.getInputStream())).readLine().trim();
			Path jmf = Files.createDirectories(home.resolve("jmf"));
			// An empty jmf.properties goes in jmf, which comes first on the class path.
			Files.createFile(jmf.resolve("jmf.properties"));
			// CaptureCamera runs first with the capture device name and must exit with 0.
			assertEquals(0, java(jmf, display, "standins.CaptureCamera", "v4l:Test camera:0"));
			Path config = configure(home, null, "wimshot.mode=test", "wimshot.numberofcameras=2", "wimshot.camera.0.typeid=v4l",
					"wimshot.camera.0.description=capture device", "wimshot.camera.0.source=v4l:Test camera:0", "wimshot.camera.0.inittime=1000",
					"wimshot.camera.1.typeid=http", "wimshot.camera.1.source=" + cameraUrl,
					"wimshot.monitoringdevice.format=transmetricrandom");
			// Test mode runs to its end on its own and exits with 0.
			assertEquals(0, java(jmf, display, WIMShot.class.getName(), config.toString()));
		} finally {
			xvfb.destroy();
		}
		List<String> photos = files(home.resolve("temp")).stream().map(p -> p.getFileName().toString()).toList();
		// 100 photos from each of the two cameras.
		assertEquals(200, photos.size(), photos.toString());
		// Camera 0's names carry a three-digit frame number, 000 to 099.
		assertEquals(100, photos.stream().filter(n -> n.matches("test_\\d+_camera_0_\\d{3}\\.jpg")).count());
		// Camera 1 reaches its 100th frame, 099.
		assertTrue(photos.stream().anyMatch(n -> n.endsWith("_camera_1_099.jpg")));
		// A photo read back from the sorted list has the camera's full 320 × 240 size.
		BufferedImage frame = ImageIO.read(home.resolve("temp").resolve(photos.get(99)).toFile());
		assertEquals(320, frame.getWidth());
		assertEquals(240, frame.getHeight());
		String log = dayLog(home);
		assertTrue(log.contains("systemtest Testing camera 0: capture device"), log);
		assertFalse(log.contains("error"), log);
		// No pid file is left when test mode ends.
		assertFalse(Files.exists(home.resolve(WIMShot.PID_FILE)));
	}

	@Test
	void testModeSkipsACaptureDeviceThatFailedItsStart() throws Throwable {
		Path config = configure(home, null, "wimshot.mode=test", "wimshot.numberofcameras=2", "wimshot.camera.0.typeid=v4l",
				"wimshot.camera.0.source=v4l:No such camera:0", "wimshot.camera.1.typeid=http",
				"wimshot.camera.1.source=" + cameraUrl, "wimshot.monitoringdevice.format=transmetricrandom");
		// done never holds, so run waits for WIMShot to return by itself at the end of test mode.
		run(config, () -> false);
		// Camera 1 still yields all 100 photos even though camera 0 could not start.
		assertEquals(100, files(home.resolve("temp")).stream().filter(p -> p.getFileName().toString().matches("test_\\d+_camera_1_\\d{3}\\.jpg")).count());
	}

	@Test
	void startsWithTheConfigFileNamedFromItsOwnFolder() throws Throwable {
		configure(home, null, "wimshot.mode=test", "wimshot.numberofcameras=0", "wimshot.monitoringdevice.format=transmetricrandom");
		// The config is named only by its file name, and the child's working folder is the config
		// folder.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), WIMShot.class.getName(), "wimshot.properties")
				.directory(home.resolve("config").toFile()).redirectErrorStream(true).redirectOutput(home.resolve("java.out").toFile()).start();
		// The child must end within 30 s, with exit code 0.
		assertTrue(p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		// 'system shutdown' in the day log shows the program came to its end.
		assertTrue(dayLog(home).contains("system shutdown"), dayLog(home));
	}

	private static boolean hasYellow(BufferedImage img, int x0, int y0, int w, int h) {
		for (int x = x0; x < x0 + w; x++)
			for (int y = y0; y < y0 + h; y++) {
				Color c = new Color(img.getRGB(x, y));
				// Yellow here means red and green above 180 with blue below 100, a margin that
				// lets colours shifted by JPEG still count.
				if (c.getRed() > 180 && c.getGreen() > 180 && c.getBlue() < 100)
					return true;
			}
		return false;
	}

	@Test
	void gammantAxleHitsOnTwoDetectorsBecomeVehicles() throws Throwable {
		assumeTrue(onPath("socat"), "socat is not installed: the gammant run is not tested");
		// the serial library locks a port by its file name, machine-wide
		Path port = home.resolve("ttyI25w" + ProcessHandle.current().pid()), counterEnd = Path.of(port + "b");
		Process pair = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + counterEnd).start();
		try {
			// Waits up to 10 s for both link ends.
			for (long end = System.currentTimeMillis() + 10000; !(Files.exists(port) && Files.exists(counterEnd)) && System.currentTimeMillis() < end;)
				Thread.sleep(20);
			System.setProperty("gnu.io.rxtx.SerialPorts", port.toString());
			// Waits until WrapperFactory knows the port, retrying every 50 ms for up to 10 s.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
				try {
					if (dorrolia.WrapperFactory.getPortIdentifier(port.toString()) != null)
						break;
				} catch (Exception e) {
					// not yet
				}
			}
			// a car, then a truck (3 axles) at 50 km/h: axles 4.2 m and 1.3 m apart
			File data = writeTemp("vehicle=500 40 9 2.6 7\nvehicle=2000 50 18 4.2 26 1.3 25\n");
			Path config = configure(home, null, "wimshot.numberofcameras=1", "wimshot.camera.0.typeid=http",
					"wimshot.camera.0.source=" + cameraUrl, "wimshot.monitoringdevice.format=gammant",
					"wimshot.monitoringdevice.config=commport=" + port, "wimshot.monitoringdevice.lanecamera.1=0");
			// The device is closed before the pseudo-terminals are destroyed.
			try (standins.GammaNTDevice counter = standins.GammaNTDevice.startSerial(data, counterEnd.toString())) {
				// Done when one XML file is uplinked.
				run(config, () -> {
					try {
						return files(home.resolve("out/xml/WS1")).size() == 1;
					} catch (Exception e) {
						return false;
					}
				});
				// WIMShot put the counter into realtime mode; detector 1 is bit 2, the strength bits 3..7
				assertEquals("...M", counter.received().get(0));
				assertEquals(List.of("0901F4", "0702DE", "290302", "2703EC"), counter.hits().subList(0, 4));
			}
		} finally {
			System.clearProperty("gnu.io.rxtx.SerialPorts");
			pair.destroy();
		}
		// both vehicles are photographed at their first axle; without trap rules only the truck is trapped
		assertEquals(2, dayLog(home).split("controller ->  lane: 1  photoserial: ").length - 1, dayLog(home));
		// The single file's name starts with the lane, 1.
		Path xml = files(home.resolve("out/xml/WS1")).get(0);
		assertTrue(xml.getFileName().toString().startsWith("1_"), xml.toString());
		Vehicle truck = new VehicleXMLParser().parseVehicle(xml.toFile());
		assertEquals(1, truck.getLane());
		assertEquals(3, truck.numberOfAxles());
		assertEquals(50, truck.getSpeed(), 5);
		assertEquals(4.2, truck.getAxle(1).getSpacing(), 0.4);
		assertEquals(1.3, truck.getAxle(2).getSpacing(), 0.3);
		// the strengths are the axle weight readings (kg)
		assertEquals(0.026, truck.getAxle(1).getMass(), 1e-9);
		// The truck carries the one photo from lane 1's camera.
		assertEquals(1, truck.getImg());
	}

	@Test
	void unknownCameraTypeStopsTheStartWithTheCodesOwnError() throws Throwable {
		Path config = configure(home, null, "wimshot.numberofcameras=1", "wimshot.camera.0.typeid=nosuchcamera",
				"wimshot.monitoringdevice.format=transmetricrandom");
		// The unknown type id comes back as the message of the ClassNotFoundException, unwrapped
		// by run.
		Throwable error = assertThrows(ClassNotFoundException.class, () -> run(config, () -> false));
		assertEquals("nosuchcamera", error.getMessage());
		// A failed start leaves no pid file.
		assertFalse(Files.exists(home.resolve(WIMShot.PID_FILE)));
	}

	@Test
	void missingCameraTypeAndDeviceDescription() throws Throwable {
		Path config = configure(home, null, "wimshot.numberofcameras=1", "wimshot.monitoringdevice.format=transmetricrandom");
		// With no camera type id set, the start fails and names a null format.
		assertEquals("Format not recognized: null", assertThrows(Exception.class, () -> run(config, () -> false)).getMessage());

		// The description line is removed and the cameras are set to 0, so the next run can start.
		Files.writeString(config, Files.readString(config).replace("wimshot.monitoringdevice.description=test device\n", "")
				.replace("numberofcameras=1", "numberofcameras=0"));
		// Done once the log says the program has started.
		run(config, () -> dayLogContains(home, "has started"));
		// Without a configured description, the device is named by its own description.
		assertTrue(dayLog(home).contains("Starting traffic monitoring device: 'Random traffic generator by Wellalin' at WS1"));
	}
}
