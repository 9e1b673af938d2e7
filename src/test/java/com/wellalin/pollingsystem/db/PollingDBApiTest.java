package com.wellalin.pollingsystem.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.wellalin.pollingsystem.PollingLogFileEvent;
import com.wellalin.pollingsystem.db.impl.PsPollingActivityImpl;
import com.wellalin.pollingsystem.db.impl.PsPropertiesImpl;

import geocounts.traffic.formats.RawTrafficDataStation;

/**
 * The polling database's calls that no mode of the polling system makes, one group a test, on a
 * MariaDB database of the class's own (see TestDatabase). Each test keeps to its own client IDs.
 */
@Timeout(60)
class PollingDBApiTest {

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
		ps.psClients.addClientService(client("k1", 501, "http://127.0.0.1:4290/"));
		ps.psClients.addClientService(client("k2", 502, null));
		DB.update("UPDATE polling_services SET tpsstatus = 0 WHERE client_id = ?", "k2");

		TPSClientService k1 = ps.psClients.getFromClientID("k1");
		assertEquals("k1 [501]", k1.toString());
		assertEquals(4290, k1.EMU.rtInstationPort);
		assertEquals(501L, ps.psClients.getProjectID("k1"));
		assertEquals("k2", ps.psClients.getFromProjectID(502).getClientID());
		assertFalse(ps.psClients.getFromProjectID(502).isActive());
		assertEquals(List.of("k1"), ps.psClients.getAllClientServices(false).stream().map(TPSClientService::getClientID).filter(id -> id.startsWith("k")).toList());
		assertEquals(2, ps.psClients.getAllClientServices(true).stream().filter(s -> s.getClientID().startsWith("k")).count());

		k1.tsInstanceID = "north";
		k1.gcProjectID = 601;
		assertTrue(ps.psClients.updateClientService(k1));
		assertEquals("north [601]", ps.psClients.getFromClientID("k1").toString());
		assertFalse(ps.psClients.updateClientService(client("k9", 9, null)));
		assertThrows(Exception.class, () -> ps.psClients.getFromClientID("k9"));
	}

	/** A logger of the client, added in a group of its own. */
	private static LoggerRec addLogger(String client, String deviceID) throws Exception {
		LoggerRec result = new LoggerRec();
		result.client_id = client;
		result.pg_id = ps.psLoggers.addPollingSchedGroup(client, "g", null, 0);
		result.device_id = deviceID;
		ps.psLoggers.addLogger(result);
		return result;
	}

	private static AlarmRec alarm(long loggerID, AlarmTypeEnum type, String details) {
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
		assertEquals(id, ps.psAlarms.addAlarm("a1", alarm(loggerID, AlarmTypeEnum.cannotconnect, "again")));
		long repair = ps.psAlarms.addAlarm("a1", alarm(loggerID, AlarmTypeEnum.repair, "broken"));
		AlarmRec read = ps.psAlarms.getAlarm("a1", id);
		assertEquals(2, read.repetition);
		assertEquals("no answer", read.details);

		List<AlarmRec> connects = ps.psAlarms.getAlarms("a1", AlarmTypeEnum.cannotconnect, true, true);
		assertEquals(1, connects.size());
		assertEquals("AL1", connects.get(0).device_id);
		assertEquals(2, ps.psAlarms.getAlarms("a1", loggerID).size());
		assertEquals(2, ps.psAlarms.getAlarmsByCaseNumber("a1", "case-" + loggerID).size());

		read.details = "checked";
		read.alarmTypeID = AlarmTypeEnum.audit.getCode();
		assertTrue(ps.psAlarms.updateAlarm("a1", read));
		assertEquals("checked", ps.psAlarms.getAlarm("a1", id).details);

		assertTrue(ps.psAlarms.snooze("a1", repair, 30));
		assertTrue(ps.psAlarms.getAlarm("a1", repair).isSnoozed());
		assertEquals(1, ps.psAlarms.getAlarms("a1", null, true, false).size());
		assertEquals(1, ps.psAlarms.getAlarms("a1", null, false, true).size());
		assertTrue(ps.psAlarms.unsnooze("a1", repair));
		assertFalse(ps.psAlarms.getAlarm("a1", repair).isSnoozed());

		assertTrue(ps.psAlarms.clearAlarm("a1", id));
		assertTrue(ps.psAlarms.clearAlarm("a1", loggerID, AlarmTypeEnum.repair.getCode()));
		assertEquals(List.of(), ps.psAlarms.getAlarms("a1", loggerID));
	}

	@Test
	void propertiesAreUpdatedOneOrManyAndTheQuickPollGroupsRead() throws Exception {
		ps.psProps.updateProp("q1", PsProperties.RT_GROUP, "fast");
		ps.psProps.updateProp("q1", "colour", "red");
		ps.psProps.updateProp("q2", PsProperties.RT_GROUP, "slow");
		PsPropertiesImpl impl = (PsPropertiesImpl)ps.psProps;
		impl.updateProps("q1", new HashMap<>(Map.of("colour", "blue", "size", "big")));

		assertEquals(List.of("colour|blue", "realtimegoup|fast", "size|big"),
				DB.rows("SELECT frodo_key, frodo_value FROM frodo WHERE client_id = ? ORDER BY frodo_key", "q1"));
		HashMap<String, String> groups = impl.getActiveQuickPollGroups();
		assertEquals("fast", groups.get("q1"));
		assertEquals("slow", groups.get("q2"));
		assertNull(groups.get("sys"));
	}

	@Test
	void loggersAreAdministeredInTheirGroups() throws Exception {
		long north = ps.psLoggers.addPollingSchedGroup("l1", "north", "daily", 0);
		long south = ps.psLoggers.addPollingSchedGroup("l1", "south", null, 0);
		ScheduleGroup renamed = ps.psLoggers.getPollingSchedGroupByName("l1", "south");
		renamed.pg_name = "south-east";
		ps.psLoggers.updateScheduleGroup("l1", renamed);
		assertEquals(List.of("north", "south-east"), ps.psLoggers.getPollingSchedGroups("l1").stream().map(g -> g.pg_name).toList());
		assertEquals("daily", ps.psLoggers.getPollingSchedGroup("l1", north).schedule);

		// addLogger's last two values are longitude then latitude, as the interface has them.
		long a = ps.psLoggers.addLogger("l1", north, "SITE-A", LoggerRec.ConnectionTypeEnum.modem, EnumAutoPollAction.download,
				"DEV-A", "transmetricrandom", "/data/a", 174.0, -36.0);
		LoggerRec b = new LoggerRec();
		b.client_id = "l1";
		b.pg_id = south;
		b.site_ownerid = "SITE-B";
		b.device_id = "DEV-B";
		long bID = ps.psLoggers.addLogger(b);
		ps.psLoggers.setLoggerCoordinates("l1", bID, 176.0, -38.0);
		assertEquals(List.of("174|-36|modem|0", "176|-38|null|0"),
				DB.rows("SELECT coord_lng, coord_lat, connection_type, isactive FROM loggers WHERE client_id = ? ORDER BY site_ownerid", "l1"));
		assertEquals(175.0, ps.psLoggers.getCentroid("l1").longitude);
		assertEquals(-38.0, ps.psLoggers.getCentroid("l1", south).latitude);
		assertEquals(Map.of((int)north, 1, (int)south, 1), ps.psLoggers.getCountOfLoggersByGroup("l1"));
		assertEquals(a, ps.psLoggers.getLoggerID_Int("l1", true, "SITE-A"));

		ps.psLoggers.setActive("l1", a, true);
		assertEquals(List.of("DEV-A"), ps.psLoggers.getLoggersByGroup("l1", PsLoggersSearchKey.BY_CLIENT_ID, null, false).stream().map(l -> l.device_id).toList());
		ps.psLoggers.updateLoggerDataRating("l1", a, "{\"rating\":3}");
		ps.psLoggers.pollNow("l1", "DEV-A");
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

		assertEquals(1, ps.psLoggers.deleteLogger("l1", bID));
		assertEquals(0, ps.psLoggers.deleteLogger("l1", bID));
		assertEquals(List.of(a), ps.psLoggers.getLoggersByGroup("l1", PsLoggersSearchKey.BY_LOGGERID_LIST, List.of(a, bID), true).stream().map(l -> l.logger_id).toList());
	}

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
		long day = 24 * 3600 * 1000L;
		long today = System.currentTimeMillis() / day * day;
		long yesterday = today - day + 3600 * 1000L;
		int batch1 = ps.psEvents.logEvent("v1", -1, event(logger, "DEV-V", "retrieved", yesterday, 1));
		ps.psEvents.logEvent("v1", batch1, event(logger, "DEV-V", "retrieved", yesterday + 60000, 2));
		int batch2 = ps.psEvents.logEvent("v1", -1, event(logger, "DEV-V", "connecting", today + 1000, 1));
		ps.psEvents.logEvent("v1", batch2, event(logger, "DEV-V", "retrieved", today + 2000, 2));

		DaysWithData.DaysWithDataList days = ps.psEvents.getDaysWithData("v1", logger, today - 3 * day, today + day);
		assertEquals(List.of(today - day, today), days.list.stream().map(d -> d.daysWithData).toList());
		assertEquals(today + 2000, ps.psEvents.getLastActionTime("v1"));

		List<PollingLogFileEvent> recent = ((PsPollingActivityImpl)ps.psEvents).getMostRecentEvents("v1", List.of(rec), 0, 3);
		assertEquals(List.of("DEV-V retrieved", "DEV-V connecting", "DEV-V retrieved"), recent.stream().map(e -> e.getDeviceID() + " " + e.actionId).toList());

		assertEquals(2, ps.psEvents.deleteByBatchID("v1", batch1));
		assertEquals(List.of(today), ps.psEvents.getDaysWithData("v1", logger, today - 3 * day, today + day).list.stream().map(d -> d.daysWithData).toList());
		ps.psEvents.deleteEventsByLoggerID("v1", logger);
		assertEquals(List.of(), DB.rows("SELECT log_id FROM polling_activity WHERE logger_id = ?", logger));
	}
}
