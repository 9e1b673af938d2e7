/*
 * Tests the polling database's API directly, on a database shared by the whole class. Each test
 * writes through one of the factory's stores: clients, alarms, properties, loggers, events,
 * components, or the scan search and importer. It then checks the result through the API's own
 * readers and through raw SQL rows from TestDatabase. The factory is built once by createDatabase
 * before any test, and the database is dropped by dropDatabase after the last one, so rows persist
 * from test to test. Isolation therefore rests on each test using client IDs that no other test
 * touches, and list checks filter by those IDs rather than expect an empty table.
 */
package com.wellalin.pollingsystem.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.wellalin.pollingsystem.PollingLogFileEvent;
import com.wellalin.pollingsystem.analysis.PollingDailyHistoryTable;
import com.wellalin.pollingsystem.db.impl.PsPollingActivityImpl;
import com.wellalin.pollingsystem.db.impl.PsPropertiesImpl;

import geocounts.traffic.formats.LatLongCoordinateInTime;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataStation;

/**
 * The polling database's calls that no mode of the polling system makes, one group a test, on a
 * MariaDB database of the class's own (see TestDatabase). Each test keeps to its own client IDs.
 */
@Timeout(60)
class PollingDBApiTest {

	/**
	 * Shared by every test of the class; its prefix differs from the one TPSPollingDBTest passes.
	 */
	private static final TestDatabase DB = new TestDatabase("tps_api_");
	private static PsPollingFactory ps;

	@BeforeAll
	static void createDatabase() throws Exception {
		ps = DB.create();
	}

	@AfterAll
	static void dropDatabase() throws Exception {
		DB.drop();
	}

	/**
	 * Builds an unsaved client service whose port and region are fixed, so only the client ID,
	 * project and URL vary between the services the tests add.
	 */
	private static TPSClientService client(String clientID, long project, String url) {
		TPSClientService result = new TPSClientService(clientID);
		result.gcProjectID = project;
		result.EMU.rtInstationPort = 4290;
		result.regionCode = "NZ";
		result.tsServerURL = url;
		return result;
	}

	@Test
	void clientServicesAreAddedFoundByClientOrProjectAndUpdated() throws Exception {
		// k1 is given a server URL and k2 none, so both a set and a null URL are written.
		ps.psClients.addClientService(client("k1", 501, "http://127.0.0.1:4290/"));
		ps.psClients.addClientService(client("k2", 502, null));
		// k2 is deactivated through raw SQL, giving the reads below one active and one inactive
		// service.
		DB.update("UPDATE polling_services SET tpsstatus = 0 WHERE client_id = ?", "k2");

		TPSClientService k1 = ps.psClients.getFromClientID("k1");
		// Before tsInstanceID is set, toString shows the client ID followed by the project in
		// brackets; after the update below it shows north [601].
		assertEquals("k1 [501]", k1.toString());
		assertEquals(4290, k1.EMU.rtInstationPort);
		assertEquals(501L, ps.psClients.getProjectID("k1"));
		assertEquals("k2", ps.psClients.getFromProjectID(502).getClientID());
		assertFalse(ps.psClients.getFromProjectID(502).isActive());
		// Passing false leaves out the inactive k2, so only k1 remains. The k prefix filter drops
		// services that other tests of the class have added.
		assertEquals(List.of("k1"), ps.psClients.getAllClientServices(false).stream().map(TPSClientService::getClientID).filter(id -> id.startsWith("k")).toList());
		// Passing true includes the inactive k2, so the count is two.
		assertEquals(2, ps.psClients.getAllClientServices(true).stream().filter(s -> s.getClientID().startsWith("k")).count());

		k1.tsInstanceID = "north";
		k1.gcProjectID = 601;
		// The update is matched by client ID, so the new project 601 replaces 501 on k1's row
		// rather than adding a service.
		assertTrue(ps.psClients.updateClientService(k1));
		assertEquals("north [601]", ps.psClients.getFromClientID("k1").toString());
		// Updating a client that was never added returns false and does not insert it, so reading
		// k9 still throws.
		assertFalse(ps.psClients.updateClientService(client("k9", 9, null)));
		assertThrows(Exception.class, () -> ps.psClients.getFromClientID("k9"));
	}

	/** A logger of the client, added in a group of its own. */
	private static LoggerRec addLogger(String client, String deviceID) throws Exception {
		LoggerRec result = new LoggerRec();
		result.client_id = client;
		// The group is created first so that its ID can be stored in pg_id before the logger is
		// added. Each call makes another group named g for the client.
		result.pg_id = ps.psLoggers.addPollingSchedGroup(client, "g", null, 0);
		result.device_id = deviceID;
		// addLogger fills logger_id in the record, which the callers read back.
		ps.psLoggers.addLogger(result);
		return result;
	}

	private static AlarmRec alarm(long loggerID, AlarmTypeEnum type, String details) {
		// ownercasenum is built from the logger ID, so every alarm of one logger shares a case
		// number; getAlarmsByCaseNumber relies on that below.
		AlarmRec result = new AlarmRec("a1", 0, type.getCode(), loggerID);
		result.setCreatedAndLastTime(System.currentTimeMillis());
		result.details = details;
		result.ownercasenum = "case-" + loggerID;
		return result;
	}

	@Test
	void alarmsAreAddedOrRepeatedUpdatedSnoozedAndCleared() throws Exception {
		long loggerID = addLogger("a1", "AL1").logger_id;

		long id = ps.psAlarms.addAlarm("a1", alarm(loggerID, AlarmTypeEnum.cannotconnect, "no answer"));
		// A second cannotconnect alarm for the same logger returns the first alarm's ID instead of
		// a new one. It raises repetition to 2 and keeps the first details, no answer.
		assertEquals(id, ps.psAlarms.addAlarm("a1", alarm(loggerID, AlarmTypeEnum.cannotconnect, "again")));
		// repair is a different type, so it gets an alarm of its own, and the logger then has two
		// alarms.
		long repair = ps.psAlarms.addAlarm("a1", alarm(loggerID, AlarmTypeEnum.repair, "broken"));
		AlarmRec read = ps.psAlarms.getAlarm("a1", id);
		assertEquals(2, read.repetition);
		assertEquals("no answer", read.details);

		// Filtering by type returns only the repeated cannotconnect alarm, carrying the device ID
		// of its logger.
		List<AlarmRec> connects = ps.psAlarms.getAlarms("a1", AlarmTypeEnum.cannotconnect, true, true);
		assertEquals(1, connects.size());
		assertEquals("AL1", connects.get(0).device_id);
		assertEquals(2, ps.psAlarms.getAlarms("a1", loggerID).size());
		assertEquals(2, ps.psAlarms.getAlarmsByCaseNumber("a1", "case-" + loggerID).size());

		read.details = "checked";
		read.alarmTypeID = AlarmTypeEnum.audit.getCode();
		// Both the details and the type are changed; the alarm is still found by its ID
		// afterwards.
		assertTrue(ps.psAlarms.updateAlarm("a1", read));
		assertEquals("checked", ps.psAlarms.getAlarm("a1", id).details);

		// Once repair is snoozed, the two alarms fall on opposite sides of getAlarms' flags, so
		// each flag setting below returns one alarm.
		assertTrue(ps.psAlarms.snooze("a1", repair, 30));
		assertTrue(ps.psAlarms.getAlarm("a1", repair).isSnoozed());
		assertEquals(1, ps.psAlarms.getAlarms("a1", null, true, false).size());
		assertEquals(1, ps.psAlarms.getAlarms("a1", null, false, true).size());
		assertTrue(ps.psAlarms.unsnooze("a1", repair));
		assertFalse(ps.psAlarms.getAlarm("a1", repair).isSnoozed());

		// One alarm is cleared by its ID and the other by logger and type code. Afterwards the
		// logger lists no alarms, so cleared alarms are not returned by getAlarms.
		assertTrue(ps.psAlarms.clearAlarm("a1", id));
		assertTrue(ps.psAlarms.clearAlarm("a1", loggerID, AlarmTypeEnum.repair.getCode()));
		assertEquals(List.of(), ps.psAlarms.getAlarms("a1", loggerID));
	}

	@Test
	void propertiesAreUpdatedOneOrManyAndTheQuickPollGroupsRead() throws Exception {
		// Properties are key-value rows per client in the frodo table; RT_GROUP is the key whose
		// values getActiveQuickPollGroups collects.
		ps.psProps.updateProp("q1", PsProperties.RT_GROUP, "fast");
		ps.psProps.updateProp("q1", "colour", "red");
		ps.psProps.updateProp("q2", PsProperties.RT_GROUP, "slow");
		PsPropertiesImpl impl = (PsPropertiesImpl)ps.psProps;
		// In one call, colour is overwritten and size is added, while q1's RT_GROUP row stays.
		impl.updateProps("q1", new HashMap<>(Map.of("colour", "blue", "size", "big")));

		// The stored key for RT_GROUP is realtimegoup, and colour now holds blue.
		assertEquals(List.of("colour|blue", "realtimegoup|fast", "size|big"),
				DB.rows("SELECT frodo_key, frodo_value FROM frodo WHERE client_id = ? ORDER BY frodo_key", "q1"));
		// Keys are client IDs and values are their RT_GROUP values; sys has stored none, so it has
		// no entry.
		HashMap<String, String> groups = impl.getActiveQuickPollGroups();
		assertEquals("fast", groups.get("q1"));
		assertEquals("slow", groups.get("q2"));
		assertNull(groups.get("sys"));
	}

	@Test
	void aPropertyThatCannotBeStoredChangesNothing() throws Exception {
		ps.psProps.updateProp("q3", "colour", "red");
		// A 300-character value is rejected and red survives, so a failed updateProp leaves the
		// row as it was.
		assertThrows(Exception.class, () -> ps.psProps.updateProp("q3", "colour", "r".repeat(300)));
		assertEquals(List.of("colour|red"), DB.rows("SELECT frodo_key, frodo_value FROM frodo WHERE client_id = ?", "q3"));
	}

	@Test
	void loggersAreAdministeredInTheirGroups() throws Exception {
		// Two groups of client l1, one with a schedule string and one without.
		long north = ps.psLoggers.addPollingSchedGroup("l1", "north", "daily", 0);
		long south = ps.psLoggers.addPollingSchedGroup("l1", "south", null, 0);
		// The group is fetched by name and saved back with the same pg_id, so the rename keeps the
		// group and its loggers.
		ScheduleGroup renamed = ps.psLoggers.getPollingSchedGroupByName("l1", "south");
		renamed.pg_name = "south-east";
		ps.psLoggers.updateScheduleGroup("l1", renamed);
		assertEquals(List.of("north", "south-east"), ps.psLoggers.getPollingSchedGroups("l1").stream().map(g -> g.pg_name).toList());
		assertEquals("daily", ps.psLoggers.getPollingSchedGroup("l1", north).schedule);

		// addLogger's last two values are longitude then latitude, as the interface has them.
		long a = ps.psLoggers.addLogger("l1", north, "SITE-A", LoggerRec.ConnectionTypeEnum.modem, EnumAutoPollAction.download,
				"DEV-A", "transmetricrandom", "/data/a", 174.0, -36.0);
		// b is built with no connection type, coordinates or active flag, to compare its defaults
		// with the full addLogger call above.
		LoggerRec b = new LoggerRec();
		b.client_id = "l1";
		b.pg_id = south;
		b.site_ownerid = "SITE-B";
		b.device_id = "DEV-B";
		long bID = ps.psLoggers.addLogger(b);
		// Coordinates are set after the add, again longitude first.
		ps.psLoggers.setLoggerCoordinates("l1", bID, 176.0, -38.0);
		// Rows sort by site_ownerid: SITE-A with modem, then SITE-B with a null connection type.
		// isactive is 0 for both, so neither kind of add makes a logger active.
		assertEquals(List.of("174|-36|modem|0", "176|-38|null|0"),
				DB.rows("SELECT coord_lng, coord_lat, connection_type, isactive FROM loggers WHERE client_id = ? ORDER BY site_ownerid", "l1"));
		// The client-wide centroid of longitudes 174 and 176 is 175. Limited to the south group,
		// only b counts, giving its latitude -38.
		assertEquals(175.0, ps.psLoggers.getCentroid("l1").longitude);
		assertEquals(-38.0, ps.psLoggers.getCentroid("l1", south).latitude);
		// Counts are keyed by group ID cast to int, with one logger in each group.
		assertEquals(Map.of((int)north, 1, (int)south, 1), ps.psLoggers.getCountOfLoggersByGroup("l1"));
		assertEquals(a, ps.psLoggers.getLoggerID_Int("l1", true, "SITE-A"));

		// Only a is activated, so the client-wide lookup then returns DEV-A alone and leaves out
		// the inactive b.
		ps.psLoggers.setActive("l1", a, true);
		assertEquals(List.of("DEV-A"), ps.psLoggers.getLoggersByGroup("l1", PsLoggersSearchKey.BY_CLIENT_ID, null, false).stream().map(l -> l.device_id).toList());
		ps.psLoggers.updateLoggerDataRating("l1", a, "{\"rating\":3}");
		// pollNow finds the logger by device ID and sets its priority to now, which is checked on
		// the read below.
		ps.psLoggers.pollNow("l1", "DEV-A");
		// A layout with one serial number is stored and read back; storing null afterwards reads
		// back as an empty serial list, not a null layout.
		RawTrafficDataStation layout = new RawTrafficDataStation();
		layout.SN.add("SN-77");
		ps.psLoggers.updateLoggerStationLayout("l1", a, layout);
		LoggerRec read = ps.psLoggers.getLoggerBy("l1", PsLoggerSearchKey.BY_ID, a);
		assertEquals("/data/a", read.download_folder);
		assertEquals("{\"rating\":3}", read.getDataQCRating());
		assertEquals(LoggerPriorityEnum.now.ID, read.getPriority());
		assertEquals(List.of("SN-77"), read.getStationLayout().SN.serialNumbers);
		ps.psLoggers.updateLoggerStationLayout("l1", a, null);
		assertEquals(List.of(), ps.psLoggers.getLoggerBy("l1", PsLoggerSearchKey.BY_ID, a).getStationLayout().SN.serialNumbers);

		// deleteLogger returns the number of rows removed: 1 for the first call, 0 once b is gone.
		assertEquals(1, ps.psLoggers.deleteLogger("l1", bID));
		assertEquals(0, ps.psLoggers.deleteLogger("l1", bID));
		// A lookup by an ID list skips the deleted b and returns only a.
		assertEquals(List.of(a), ps.psLoggers.getLoggersByGroup("l1", PsLoggersSearchKey.BY_LOGGERID_LIST, List.of(a, bID), true).stream().map(l -> l.logger_id).toList());
	}

	/**
	 * Every event is attempt 1; the call ID is the only value that differs between events of one
	 * batch.
	 */
	private static PollingLogFileEvent event(long loggerID, String deviceID, String action, long time, int call) {
		PollingLogFileEvent result = new PollingLogFileEvent(loggerID, deviceID, null, time);
		result.actionId = action;
		result.callId = call;
		result.attemptId = 1;
		return result;
	}

	@Test
	void pollingActivityIsReadByDayAndRecencyAndDeleted() throws Exception {
		LoggerRec rec = addLogger("v1", "DEV-V");
		long logger = rec.logger_id;
		// day is 86,400,000 ms, and today is the start of the current UTC day, as integer division
		// drops the rest.
		long day = 24 * 3600 * 1000L;
		long today = System.currentTimeMillis() / day * day;
		// yesterday is placed one hour into the previous day, so yesterday + 60000 still falls on
		// the same day.
		long yesterday = today - day + 3600 * 1000L;
		// Passing -1 starts a new batch and returns its ID; the next call passes that ID to add
		// its event to the same batch.
		int batch1 = ps.psEvents.logEvent("v1", -1, event(logger, "DEV-V", "retrieved", yesterday, 1));
		ps.psEvents.logEvent("v1", batch1, event(logger, "DEV-V", "retrieved", yesterday + 60000, 2));
		int batch2 = ps.psEvents.logEvent("v1", -1, event(logger, "DEV-V", "connecting", today + 1000, 1));
		ps.psEvents.logEvent("v1", batch2, event(logger, "DEV-V", "retrieved", today + 2000, 2));

		// Days with data over a four-day window come back as day starts. Yesterday's two events
		// count once, giving today - day and then today.
		DaysWithData.DaysWithDataList days = ps.psEvents.getDaysWithData("v1", logger, today - 3 * day, today + day);
		assertEquals(List.of(today - day, today), days.list.stream().map(d -> d.daysWithData).toList());
		// The last action time is the latest event logged, today + 2000.
		assertEquals(today + 2000, ps.psEvents.getLastActionTime("v1"));
		PollingDailyHistoryTable table = new PollingDailyHistoryTable();
		// Loggers are listed by station ID, ST-A before ST-V, each with its number of days: 0 for
		// the empty list and 2 for DEV-V.
		table.setStationHasData("ST-V", "DEV-V", days);
		table.setStationHasData("ST-A", "DEV-A", new DaysWithData.DaysWithDataList());
		assertEquals(List.of("ST-A DEV-A 0", "ST-V DEV-V 2"),
				table.getAllLoggers().stream().map(h -> h.stationID + " " + h.deviceID + " " + h.daysWithData.size()).toList());

		// Asked for three of the four events, it returns the newest three, newest first, leaving
		// out yesterday's first retrieved.
		List<PollingLogFileEvent> recent = ((PsPollingActivityImpl)ps.psEvents).getMostRecentEvents("v1", List.of(rec), 0, 3);
		assertEquals(List.of("DEV-V retrieved", "DEV-V connecting", "DEV-V retrieved"), recent.stream().map(e -> e.getDeviceID() + " " + e.actionId).toList());

		// Deleting batch1 removes its two events, so yesterday no longer counts as a day with
		// data.
		assertEquals(2, ps.psEvents.deleteByBatchID("v1", batch1));
		assertEquals(List.of(today), ps.psEvents.getDaysWithData("v1", logger, today - 3 * day, today + day).list.stream().map(d -> d.daysWithData).toList());
		// The rest of the logger's events are deleted, and raw SQL confirms that no row remains.
		ps.psEvents.deleteEventsByLoggerID("v1", logger);
		assertEquals(List.of(), DB.rows("SELECT log_id FROM polling_activity WHERE logger_id = ?", logger));
	}

	private static DeviceComponentRec component(String serial, String assetClass, String owner) {
		DeviceComponentRec result = new DeviceComponentRec();
		result.setSerialNumber(serial);
		result.setAssetClassID(assetClass);
		result.owner = owner;
		return result;
	}

	private static List<String> serials(List<DeviceComponentRec> components) {
		return components.stream().map(DeviceComponentRec::serialNumber).toList();
	}

	@Test
	void componentsAreAddedFoundEditedRenumberedAndDeleted() throws Exception {
		PsDeviceComponents pc = ps.psComponents;
		// Asset class and owner are given in mixed case; the reads below show them stored in lower
		// case, as loop and council.
		DeviceComponentRec loop = component("LP0001", "Loop", "Council");
		loop.comment = "north lane";
		loop.key.set("K-77");
		pc.addComponent("c1", loop);
		pc.addComponent("c1", component("PZ0001", "piezo", "council"));
		DeviceComponentRec spare = component("PZ0002", "piezo", null);
		spare.lotNumber = "shelf-4";
		spare.condition = DeviceComponentCondition.faulty;
		pc.addComponent("c1", spare);
		// PZ0003 belongs to c2, and shows that lookups keep to their client while serial numbering
		// spans all clients.
		pc.addComponent("c2", component("PZ0003", "piezo", "other"));

		DeviceComponentRec read = pc.getComponentBySerialNumber("c1", "LP0001");
		// toString gives the serial number and then the asset class in brackets.
		assertEquals("LP0001 [loop]", read.toString());
		assertEquals("council", read.owner);
		assertEquals("K-77", read.key.toString());
		// The password was never set, and it reads back as a holder whose toString is null.
		assertNull(read.password.toString());
		// PZ0003 is c2's, so c1's lookup finds nothing.
		assertNull(pc.getComponentBySerialNumber("c1", "PZ0003"));

		assertEquals(List.of("LP0001", "PZ0001", "PZ0002"), serials(pc.getAllComponents("c1", true)));
		// ByText matches north in LP0001's comment. ByConditionIsUnusable and ByCondition with 3
		// both return only the faulty spare. ByHasKey matches part of the key, and ByHasShelf
		// matches part of the lot number.
		assertEquals(List.of("LP0001"), serials(pc.getComponentsBy("c1", DeviceComponentRecSearchKey.ByText, "north", 10, false)));
		assertEquals(List.of("PZ0001", "PZ0002"), serials(pc.getComponentsBy("c1", DeviceComponentRecSearchKey.ByAssetClass, "piezo", 10, false)));
		assertEquals(List.of("PZ0002"), serials(pc.getComponentsBy("c1", DeviceComponentRecSearchKey.ByConditionIsUnusable, null, 10, false)));
		assertEquals(List.of("PZ0002"), serials(pc.getComponentsBy("c1", DeviceComponentRecSearchKey.ByCondition, "3", 10, false)));
		assertEquals(List.of("LP0001"), serials(pc.getComponentsBy("c1", DeviceComponentRecSearchKey.ByHasKey, "77", 10, false)));
		assertEquals(List.of("PZ0002"), serials(pc.getComponentsBy("c1", DeviceComponentRecSearchKey.ByHasShelf, "shelf", 10, false)));
		// BySerialNumbers keeps the order of the space-separated list and drops PZ0003, which
		// belongs to another client.
		assertEquals(List.of("PZ0002", "LP0001"), serials(pc.getComponentsBy("c1", DeviceComponentRecSearchKey.BySerialNumbers, "PZ0002 LP0001 PZ0003", 10, false)));
		assertEquals(List.of("LP0001", "PZ0001", "PZ0002"), serials(pc.getComponentsByAssetClasses("c1", new String[] {"loop", "piezo"}, false)));
		// Counts per lower-cased asset class: one loop and two piezo.
		assertEquals(Map.of("loop", 1, "piezo", 2), pc.getComponentCountByAssetClass("c1"));
		// The spare has no owner, so council counts 2 and is the only owner ID listed.
		assertEquals(2, pc.getComponentCountByOwner("c1").get("council"));
		assertEquals(List.of("council"), pc.getAllComponentOwnerIDs("c1"));
		// Serial numbers are unique across clients: c2's PZ0003 is taken too.
		assertEquals("PZ0004", pc.getNextSerialNumber("c1", "pz", 6));

		read.modelNumber = "M2";
		read.condition = DeviceComponentCondition.suspect;
		// editComponent saves the whole record; the row check below shows compcon 2 for suspect.
		assertTrue(pc.editComponent("c1", read));
		assertTrue(pc.setComponentComment("c1", "LP0001", "checked"));
		assertTrue(pc.setComponentLifeMeasure("c1", "LP0001", 0.5));
		// The operator is stored as crew_a: lower-cased, with the space turned into an underscore.
		assertTrue(pc.editComponentAttribute("c1", "LP0001", DeviceComponentRecAttributeEnum.operator, "Crew A"));
		// editComponentAttribute returns false for both the serial number and the photo URL, and
		// the row below shows neither was written.
		assertFalse(pc.editComponentAttribute("c1", "LP0001", DeviceComponentRecAttributeEnum.serialnumber, "LP0002"));
		assertFalse(pc.editComponentAttribute("c1", "LP0001", DeviceComponentRecAttributeEnum.photourl, "x.jpg"));
		// The row combines editComponent, the comment and life-measure setters, and the operator
		// attribute.
		assertEquals(List.of("M2|2|checked|0.5|crew_a"), DB.rows("SELECT modelnum, compcon, comment, lifemeasure, operator FROM components WHERE client_id = ? AND serialnum = ?", "c1", "LP0001"));

		// For a component with no scans, changeSerialNumber returns the counts 0, 0 and 1, and the
		// component is found only under PZ0100 afterwards.
		assertArrayEquals(new int[] {0, 0, 1}, pc.changeSerialNumber("c1", "PZ0001", "PZ0100"));
		assertEquals(1, pc.deleteComponent("c1", "PZ0100"));
		assertEquals(List.of("LP0001", "PZ0002"), serials(pc.getAllComponents("c1", false)));
	}

	/**
	 * Scans are by user 7. A null type keeps the scan's default type, which reads back as track.
	 */
	private static DeviceComponentScan scan(String serial, long time, DeviceComponentScan.ScanTypeEnum type, String typeID) {
		DeviceComponentScan result = new DeviceComponentScan();
		result.serialNumber = serial;
		result.setTime(time);
		result.userID = 7;
		if(type != null)
			result.setScanTypeID(type, typeID);
		return result;
	}

	@Test
	void scansAreStoredSearchedUpdatedMergedAndDeleted() throws Exception {
		PsDeviceComponents pc = ps.psComponents;
		PsDeviceComponentScanSearch search = ps.psComponentScanSearch();
		pc.addComponent("s1", component("LP0001", "loop", null));
		long day = 24 * 3600 * 1000L;
		// t0 is UTC midnight two days ago, so every scan in this test falls on or after it.
		long t0 = System.currentTimeMillis() / day * day - 2 * day;
		DeviceComponentScan fitted = scan("LP0001", t0 + 3600000, null, null);
		// attach records what the component is fitted to: attachment type site, with ID CAB01.
		fitted.attach("site", "CAB01");
		fitted.getCoordinate().latitude = -36.5;
		fitted.setProperty("lane", "2");
		// Only this scan is added with true, and it is the one getLatestComponentScan and
		// ByWithCurrentScan return below, even though the note is later.
		long fittedID = pc.scanComponent("s1", fitted, true);
		long photoID = pc.scanComponent("s1", scan("LP0001", t0 + 7200000, DeviceComponentScan.ScanTypeEnum.photo, "front"), false);
		DeviceComponentScan note = scan("LP0001", t0 + day, DeviceComponentScan.ScanTypeEnum.note, "todo");
		note.setText("recut the loop");
		long noteID = pc.scanComponent("s1", note, false);

		DeviceComponentScan latest = pc.getLatestComponentScan("s1", "LP0001");
		// The latest scan keeps its time, latitude, attachment, lane property and default type.
		assertEquals(List.of(fittedID, t0 + 3600000, -36.5, "CAB01", "2", "track"),
				List.of(latest.scanID, latest.getTime(), latest.getCoordinate().latitude, latest.attachmentID, latest.getProperty("lane"), latest.getScanTypeID().toString()));
		assertEquals("CAB01", pc.getComponentBySerialNumber("LP0001", true).get(0).lastScan.attachmentID);
		assertEquals(List.of("LP0001"), serials(pc.getComponentsBy("s1", DeviceComponentRecSearchKey.ByAttachedTo, "CAB01", 10, true)));
		assertEquals(List.of("LP0001"), serials(pc.getComponentsBy("s1", DeviceComponentRecSearchKey.ByWithCurrentScan, Long.toString(fittedID), 10, false)));

		// In descending time order: the note, then the photo, then the fitted scan.
		assertEquals(List.of(noteID, photoID, fittedID), ids(search.getComponentScansDescending("s1", "LP0001")));
		// On t0's date only the fitted scan and the photo fall; the note is a day later.
		assertEquals(List.of(fittedID, photoID), ids(search.getComponentScansOnDate("s1", t0)));
		assertEquals(List.of(fittedID), ids(search.getComponentScansSince("s1", t0)));
		assertEquals(List.of(fittedID), ids(search.getHistoryOfAttachedComponents("s1", "CAB01", t0)));
		assertEquals(List.of(fittedID), ids(search.getComponentScansAttachedTo("s1", List.of("LP0001"), "site", "CAB01")));
		assertEquals(List.of(fittedID), ids(search.getComponentScansAttachedAndBetween("s1", "LP0001", "site", t0, t0 + day)));
		assertEquals(List.of(fittedID), ids(search.getComponentScansAttachedToHistory("s1", "site", "CAB01", t0)));
		assertEquals(List.of(fittedID), ids(search.getComponentScansWithProperty("s1", "lane", "2")));
		assertEquals(List.of(fittedID), ids(search.getLatestComponentScans("s1", List.of("LP0001", "XX"))));
		assertEquals(List.of("2"), List.copyOf(search.getPropertyValues("s1", "lane", RawFmtUtils.newGregorianCalendar(t0).get(Calendar.YEAR))));
		assertEquals(List.of(photoID), ids(search.getComponentPhotos("s1", "LP0001")));
		// A test is matched by its full scan type ID, which is the type and the ID joined by an
		// underscore: photo_front.
		assertEquals(List.of(photoID), ids(search.getComponentTests("s1", "LP0001", "photo_front")));
		assertEquals(List.of(noteID), ids(search.getComponentTodo("s1")));
		assertEquals(List.of(noteID), ids(search.getComponentNotesWithText("s1", "recut")));
		// All three scans are by user 7 and fall on or after t0.
		assertEquals(3, search.getUser("s1", 7, t0).size());

		// The photo is moved a day later and its type ID changed to photo_back, so it becomes the
		// latest back photo at the new time.
		assertEquals(1, pc.updateScannedTime("s1", photoID, t0 + day + 60000));
		assertEquals(1, pc.updateScannedPhoto("s1", photoID, "LP0001", "photo_back"));
		assertEquals(t0 + day + 60000, pc.getMostRecentComponentPhoto("s1", "LP0001", "photo_back").getTime());
		Properties props = new Properties();
		props.setProperty("lane", "3");
		// The new Properties replace lane 2 with 3 on the fitted scan.
		assertEquals(1, pc.updateScannedProperties("s1", fittedID, props));
		latest = pc.getComponentScan("s1", fittedID);
		assertEquals("3", latest.getProperty("lane"));
		// The scan is re-attached to CAB02 and saved whole, so the attachment lookup then finds it
		// there.
		latest.attach("site", "CAB02");
		assertEquals(1, pc.updateComponentScan("s1", latest));
		assertEquals(List.of(fittedID), ids(search.getComponentScansAttachedTo("s1", List.of("LP0001"), "site", "CAB02")));

		// Merging LP0001 into LP0002 returns 3 and 0, with 3 equal to the number of scans LP0001
		// had.
		assertArrayEquals(new int[] {3, 0}, pc.mergeSerialNumber("s1", "LP0001", "LP0002"));
		assertEquals(1, pc.deleteComponentScan("s1", noteID));
		// After the note is deleted, the other two scans are deleted under the new serial, so the
		// fitted scan can no longer be read.
		assertEquals(2, pc.deleteComponentScans("s1", "LP0002"));
		assertNull(pc.getComponentScan("s1", fittedID));
	}

	private static List<Long> ids(List<DeviceComponentScan> scans) {
		return scans.stream().map(s -> s.scanID).toList();
	}

	@Test
	void importedScansAreStoredOnClose() throws Exception {
		// A bare coordinate, typed as the base class, for the store overload that takes a
		// location, type, ID and text.
		LatLongCoordinateInTime where = new DeviceComponentScan();
		where.getCoordinate().longitude = 174.5;
		DeviceComponentScan track = scan("LP0009", 1000000, DeviceComponentScan.ScanTypeEnum.track, "depart");
		// The importer is for client i1 with user 12. Its scans are held until close, so the table
		// has no rows for i1 inside the block.
		try(PsImportDeviceComponentScan importer = ps.psComponents.startImportScans("i1", 12)) {
			importer.store(track);
			importer.store("LP0009", where, DeviceComponentScan.ScanTypeEnum.photo, "side", "faded");
			assertEquals(List.of(), DB.rows("SELECT scanid FROM componentscans WHERE client_id = ?", "i1"));
		}
		// After close, the full scan keeps its own user 7, while the coordinate-only one takes the
		// importer's user 12 and longitude 174.5; the track scan's longitude reads 0.
		assertEquals(List.of("LP0009|7|track_depart|0", "LP0009|12|photo_side|174.5"),
				DB.rows("SELECT serialnum, gcuserid, scantypeid, coord_lng FROM componentscans WHERE client_id = ? ORDER BY scanid", "i1"));
		// The last argument of the coordinate-only store becomes the photo's text.
		assertEquals("faded", ps.psComponentScanSearch().getComponentPhotos("i1", "LP0009").get(0).getText());
		assertEquals(1, ps.psComponentScanSearch().getTrackDepartures("i1", "LP0009").size());
	}

	@Test
	void schemaUpdateStepsAddTheirColumns() throws Exception {
		// Dropping the two columns returns the schema to its state before the steps that add them.
		DB.update("ALTER TABLE polling_sched DROP COLUMN pg_desc");
		DB.update("ALTER TABLE components DROP COLUMN password");
		// update is private and nothing calls it yet: its steps for versions 2 and 5, other versions none.
		Method update = PsPollingFactory.class.getDeclaredMethod("update", int.class);
		// The method is private, so it must be made accessible before it can be invoked.
		update.setAccessible(true);
		for(int version : new int[] {2, 3, 5})
			update.invoke(ps, version);
		// Both columns exist again. loggers is left out because its columns also match these
		// names, and DESC order puts polling_sched first.
		assertEquals(List.of("polling_sched|pg_desc", "components|password"), DB.rows("SELECT table_name, column_name FROM information_schema.columns"
				+ " WHERE table_schema = ? AND column_name IN ('pg_desc', 'password') AND table_name <> 'loggers' ORDER BY table_name DESC", DB.name));
	}
}
