/*
 * Runs poll runs in mode 1 over a home whose transmetricrandom device ST1 copies a.dat from a
 * local remote folder, with a configured post class sending each downloaded file on. Each test
 * checks where the file ends up and what the day log says. The Traffic Server posters upload to a
 * local server that keeps datasource folders under home/ts. The relay posters go through a relay
 * HTTP server, with the device list served by a local web store, and the uplink poster runs a
 * shell script. The last tests drive the Traffic Server download drivers and the station lookup
 * against the same server.
 */
package com.wellalin.pollingsystem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpServer;
import com.wellalin.pollingsystem.posting.PostFilesTrafficServer;
import com.wellalin.pollingsystem.rtreports.GetStationsFromTrafficServer;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import standins.RelayServer;
import standins.TrafficServer;
import standins.TupiWebStore;

/**
 * The posting of downloaded files, from a poll run (mode 1) as main runs it, against the Traffic
 * Server and relay stand-ins; and the Traffic Server drivers and station lookup.
 */
@Timeout(60)
class FilePostingTest {

	@TempDir
	Path home;
	/**
	 * Each test registers the servers it starts here, so stopServers shuts them all down whichever
	 * assertion fails.
	 */
	private final List<AutoCloseable> servers = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();

	@AfterEach
	void stopServers() throws Exception {
		for(AutoCloseable s : servers)
			s.close();
	}

	/** The Traffic Server stand-in, serving the folder ts of the home, for the user demo. */
	private String trafficServer(String password) throws Exception {
		// Port 0 picks a free port; the returned base URL carries that port, which some tests
		// parse back out.
		TrafficServer ts = TrafficServer.start(0, home.resolve("ts").toFile(), "demo", password);
		servers.add(ts::stop);
		return "http://127.0.0.1:" + ts.getListeningPort();
	}

	/** A home with the FILE store; its remote folder holds a.dat. */
	private File fileHome(String config, String... rows) throws Exception {
		Files.createDirectories(home.resolve("config"));
		Files.createDirectories(home.resolve("remote"));
		Files.writeString(home.resolve("remote/a.dat"), "data of a.dat");
		Files.writeString(home.resolve("config/tps.cfg"), "pollingsystem.connectionstore=FILE\npollingsystem.writetoscreen=false\n" + config);
		Files.writeString(home.resolve("config/devices.txt"), "heading\n" + String.join("\n", rows) + "\n");
		return home.resolve("config/tps.cfg").toFile();
	}

	/** ST1 (transmetricrandom) posting to the datasource counts of the service demo. */
	private String st1() {
		// The remote column points at home/remote, and the last two fields name the service and
		// datasource, so the upload lands under ts/demo/datasources/counts.
		return "true,X,ST1,ST1,transmetricrandom,X,X,S/N,X,X,5,1,X,X," + home.resolve("remote") + ",X,X,X,X,X,X,X,X,X,download,demo,counts";
	}

	private int run(File config) {
		// The callback collects the errors that the run reports without stopping it.
		return new TrafficLoggerPollingSystem().doRun(new TrafficLoggerPollingSystem.CommandLineOptions(new String[] {config.getPath(), "1"}),
				(context, th) -> errors.add(context + ": " + th));
	}

	/** The day log's lines, less the time of day. */
	private List<String> dayLog() throws Exception {
		// Takes the first log whose name is eight digits plus .txt; each line loses its text up to
		// the first space.
		File[] logs = home.resolve("logs").toFile().listFiles((dir, name) -> name.matches("\\d{8}\\.txt"));
		return Files.readAllLines(logs[0].toPath()).stream().map(l -> l.substring(l.indexOf(' ') + 1)).collect(Collectors.toList());
	}

	@ParameterizedTest
	@ValueSource(strings = {"PostFilesTrafficServer", "PostFilesTrafficServerProxy"})
	void theTrafficServerPostersUploadEachDownloadedFileToTheDatasource(String poster) throws Exception {
		File config = fileHome("pollingsystem.postclass=com.wellalin.pollingsystem.posting." + poster + "\npollingsystem.trafficserver.server="
				+ trafficServer("pw") + "\npollingsystem.trafficserver.user=demo\npollingsystem.trafficserver.password=pw\n", st1());

		assertEquals(0, run(config));
		assertEquals("data of a.dat", Files.readString(home.resolve("ts/demo/datasources/counts/a.dat")));
		List<String> log = dayLog();
		// The upload must be logged after the retrieval; a.dat holds 13 characters, matching the
		// 13 in the retrieved line.
		assertTrue(log.indexOf("ST1 1,1,uploadfile,a.dat") > log.indexOf("ST1 1,1,retrieved,a.dat:0:13:0"), log.toString());
		assertEquals(List.of(), errors);
	}

	@ParameterizedTest
	@CsvSource({"PostFilesTrafficServer, 'java.io.IOException: '", "PostFilesTrafficServerProxy, ''"})
	void aRefusedLoginIsLoggedAndTheServerRefusesTheUploads(String poster, String errorPrefix) throws Exception {
		File config = fileHome("pollingsystem.postclass=com.wellalin.pollingsystem.posting." + poster + "\npollingsystem.trafficserver.server="
				+ trafficServer("pw") + "\npollingsystem.trafficserver.user=demo\npollingsystem.trafficserver.password=wrong\n", st1());

		assertEquals(0, run(config));
		List<String> log = dayLog();
		assertTrue(log.contains("ST1 1,1,login_error,Login refused: HTTP 401"), log.toString());
		// A refused login does not stop the run: the upload is still tried and refused and the run
		// completes. Nothing reaches the datasources folder, and the downloaded file stays in
		// temp.
		assertTrue(log.contains("ST1 1,1,upload_error," + errorPrefix + "Server returned non-OK status: 401"), log.toString());
		assertTrue(log.contains("ST1 1,1,completed"), log.toString());
		assertFalse(home.resolve("ts/demo/datasources").toFile().exists());
		assertTrue(home.resolve("temp/ST1/a.dat").toFile().exists());
	}

	@Test
	void theTrafficServerPosterLogsInAgainAfterAnUploadWasRefused() throws Exception {
		String url = trafficServer("pw");
		PostFilesTrafficServer poster = new PostFilesTrafficServer();
		poster.init(url, "demo", "pw");
		File[] files = {Files.writeString(home.resolve("a.dat"), "data of a.dat").toFile()};
		List<String> events = new ArrayList<>();
		// sendFiles is called directly with a null third argument, and each reported event name is
		// recorded.
		poster.sendFiles("demo", "counts", null, files, (event, info) -> events.add(event));
		// A restarted server has forgotten the session.
		servers.remove(0).close();
		// The new server takes the old port parsed from the URL, so the poster still points at it,
		// but the server no longer knows the poster's session.
		TrafficServer ts = TrafficServer.start(Integer.parseInt(url.replaceAll(".*:", "")), home.resolve("ts").toFile(), "demo", "pw");
		servers.add(ts::stop);
		poster.sendFiles("demo", "counts", null, files, (event, info) -> events.add(event));
		poster.sendFiles("demo", "counts", null, files, (event, info) -> events.add(event));
		// The first upload succeeds and the one after the restart is refused; the poster must then
		// log in again by itself for the third upload to succeed.
		assertEquals(List.of("uploadfile", "upload_error", "uploadfile"), events);
	}

	@ParameterizedTest
	@CsvSource({"PostFileRelay, N, ", "PostFileRelayiSincImage, @<20250111>/@<images>/N, 2025-01-11"})
	void theRelayPostersPostEachFileToTheSupplyChain(String poster, String naming, String day) throws Exception {
		HttpServer relay = RelayServer.start(0, home.resolve("relay").toFile());
		servers.add(() -> relay.stop(0));
		// The relay URL for relayserverid t14 is supplied as this system property, with the id
		// upper-cased.
		System.setProperty("geocounts.relayapi.url.T14", "http://127.0.0.1:" + relay.getAddress().getPort());
		Files.createDirectories(home.resolve("remote"));
		Files.writeString(home.resolve("remote/a.dat"), "data of a.dat");
		// The store's device list: group g1 under c1 holds the single logger ST1, which reads
		// server_path with the naming convention under test and posts to the relay.
		Files.writeString(home.resolve("loggers.json"), "{\"c1\": {\"g1\": {\"features\": [{\"properties\": {\"loggerid\": 1, \"groupid\": 1, "
				+ "\"deviceid\": \"ST1\", \"devicetype\": \"transmetricrandom\", \"stationid\": \"ST1\", \"active\": true, \"devicestatus\": \"NO_STATUS\", "
				+ "\"priority\": -1, \"pollaction\": \"download\", \"ip_port_number\": 0, \"baud_rate\": 0, \"resource_lock_id\": 0, \"number_of_retries\": 1, "
				+ "\"download_folder\": \"psdl://ST1\", \"server_path\": \"" + home.resolve("remote") + "\", \"namingconvention\": \"" + naming + "\", "
				+ "\"relayserverid\": \"t14\", \"supplychain\": \"sc1\", \"setpostdestination\": \"geocounts_relay\"}}]}}}");
		HttpServer store = TupiWebStore.start(0, home.resolve("loggers.json").toFile(), home.resolve("postlog.txt").toFile(), "k1");
		servers.add(() -> store.stop(0));
		Files.createDirectories(home.resolve("config"));
		Files.writeString(home.resolve("config/tps.cfg"), String.join("\n", "pollingsystem.connectionstore=TUPI_WEB",
				"pollingsystem.web.address=http://127.0.0.1:" + store.getAddress().getPort() + "/tupi", "pollingsystem.web.jsonkey=k1",
				"pollingsystem.webschedgroups.c1.1=g1", "pollingsystem.tpsoffsethome=" + home.resolve("temp"), "pollingsystem.tpsoffsethomeuseclient=false",
				"pollingsystem.writetoscreen=false", "pollingsystem.postrelayclass=com.wellalin.pollingsystem.posting." + poster, ""));

		assertEquals(0, run(home.resolve("config/tps.cfg").toFile()));
		LocalDate posted = day == null ? LocalDate.now() : LocalDate.parse(day);
		// The relay keeps the file under the supply chain and the year of the posted day.
		String gcpath = "sc1/" + posted.getYear() + "/a.dat";
		assertEquals("data of a.dat", Files.readString(home.resolve("relay").resolve(gcpath)));
		// posts.log holds one line per post with the path and the metadata sent, so exactly one
		// post happened.
		assertEquals(List.of(gcpath + " app=tps version=2.3.322 type=day stationid=ST1 day=" + posted + " lat=0.0 lng=0.0"),
				Files.readAllLines(home.resolve("relay/sc1/posts.log")));
		assertTrue(dayLog().contains("ST1 1,1,relayfile,a.dat"), dayLog().toString());
	}

	@Test
	void theUplinkProgramIsRunForEachDownloadedFile() throws Exception {
		Path uplink = home.resolve("uplink.sh");
		// The script appends its arguments to calls.txt, so each run adds one line.
		Files.writeString(uplink, "#!/bin/sh\necho \"$@\" >> " + home.resolve("calls.txt") + "\n");
		assertTrue(uplink.toFile().setExecutable(true));
		File config = fileHome("pollingsystem.postclass=com.wellalin.pollingsystem.posting.UplinkApplication\npollingsystem.uplink.path=" + uplink + "\n", st1());

		assertEquals(0, run(config));
		String call = "console uploadfile demo counts " + home.resolve("temp/ST1/a.dat").toAbsolutePath();
		// The program's last run may still be ending when the poll returns.
		for(int i = 0; i < 100 && !Files.exists(home.resolve("calls.txt")); i++)
			Thread.sleep(50);
		// Up to 100 waits of 50 ms give the script five seconds; exactly one line means one call
		// for the one downloaded file.
		assertEquals(List.of(call), Files.readAllLines(home.resolve("calls.txt")));
		assertTrue(dayLog().contains("ST1 1,1,uploadfile,demo, counts " + home.resolve("temp/ST1/a.dat").toAbsolutePath()), dayLog().toString());
	}

	@Test
	void theTrafficServerDriversLogInAndLandTheTemplatesResultFiles() throws Exception {
		int port = Integer.parseInt(trafficServer("pw").replaceAll(".*:", ""));
		Files.createDirectories(home.resolve("ts/demo/templates/T1"));
		Files.createDirectories(home.resolve("ts/demo/templates/T3"));
		// A few raw bytes, compared byte for byte, so that any text conversion in transit would
		// show.
		byte[] bin = {0, -1, 13, 10, 26};
		Files.write(home.resolve("ts/demo/templates/T1/a.bin"), bin);
		Files.writeString(home.resolve("ts/demo/templates/T1/b.csv"), "lane,count\n1,42\n");
		// ST1 reads station data and T1 to T3 read templates; T2 has the wrong password, and T3's
		// template folder is empty.
		File config = fileHome("", "true,X,ST1,ST1,tsstation,X,X,S/N,X,X,5,1,127.0.0.1," + port + ",X,X,demo,X,demo,pw,X,X,X,X,download",
				"true,X,T1,T1,tstemplate,X,X,S/N,X,X,5,1,127.0.0.1," + port + ",X,X,demo,X,demo,pw,X,X,X,X,download",
				"true,X,T2,T2,tstemplate,X,X,S/N,X,X,5,1,127.0.0.1," + port + ",X,X,demo,X,demo,wrong,X,X,X,X,download",
				"true,X,T3,T3,tstemplate,X,X,S/N,X,X,5,1,127.0.0.1," + port + ",X,X,demo,X,demo,pw,X,X,X,X,download");

		assertEquals(0, run(config));
		List<String> log = dayLog();
		assertTrue(log.contains("ST1 1,1,files,0") && log.contains("ST1 1,1,completed"), log.toString());
		// a.bin has 5 bytes and b.csv has 16, matching both sizes in each retrieved line.
		assertTrue(log.contains("T1 2,1,retrieved,a.bin:5:5:0") && log.contains("T1 2,1,retrieved,b.csv:16:16:0") && log.contains("T1 2,1,completed"), log.toString());
		assertArrayEquals(bin, Files.readAllBytes(home.resolve("temp/T1/a.bin")));
		assertEquals("lane,count\n1,42\n", Files.readString(home.resolve("temp/T1/b.csv")));
		// A refused login shows up as the driver's connection error rather than a login message.
		assertTrue(log.contains("T2 3,1,download_failed,Cannot make a connection to the IP address and port number"), log.toString());
		assertTrue(log.contains("T3 4,1,files,0") && log.contains("T3 4,1,completed"), log.toString());
	}

	@Test
	void theStationLookupReadsTheStationAndItsLocations() throws Exception {
		// The station lookup finds the server through this system property.
		System.setProperty("com.wellalin.traffic.connectorapi.cloud", trafficServer("pw"));
		Files.createDirectories(home.resolve("ts/gdot/stations"));
		Files.writeString(home.resolve("ts/gdot/stations/505.json"), "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-84.4,33.7]},"
				+ "\"properties\":{\"stationid\":\"505\",\"transmetricid\":7,\"city\":\"Atlanta\",\"description\":\"I-75 at 14th\",\"rfc\":1,\"monitype\":2,"
				+ "\"road\":\"I-75\",\"route\":\"75\",\"locations\":[{\"transmetricid\":7,\"channelid\":3,\"lane\":2,\"dirfrom\":5,\"dirto\":1,"
				+ "\"speed\":65,\"purpose\":0,\"clientid\":\"505-N2\"}]}}");

		GetStationsFromTrafficServer lookup = GetStationsFromTrafficServer.connect("gdot");
		TrafficMonitoringStation station = lookup.getStationRec("505");
		assertEquals("505", station.getClientID());
		assertEquals("I-75 at 14th", station.getDescription());
		assertEquals("I-75", station.getRoad());
		LoggingPosition lane = station.getLoggingPositions().get(0);
		// Reads channel, lane, direction and speed from the location; getDirection(true) gives
		// dirto, 1, not dirfrom, 5.
		assertEquals(List.of(3, 2, 1, 65), List.of(lane.getChannel(), lane.getLaneAsInt(), lane.getDirection(true), lane.getSpeedAsInt()));
		assertEquals(1, station.getLoggingPositions().size());
		// An unknown station raises an exception whose message carries the server's 404 text.
		Exception missing = assertThrows(Exception.class, () -> lookup.getStationRec("506"));
		assertTrue(missing.getMessage().contains("HTTP 404 No station 506"), missing.getMessage());
	}
}
