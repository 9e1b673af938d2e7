/*
 * Walks TOPS log entries in order and gives each entry that names no station the last station
 * seen. It keeps one PollingLogFileEvent per station, whose call and attempt counters move on each
 * connect message. getPhoneNumbers and toTPSLogFile each run a fresh analyzer, so counters never
 * carry between calls. The per-station events are mutated again for every line written.
 */
package com.caldelio.tops;

import com.wellalin.pollingsystem.PollingLogFileEvent;
import com.wellalin.pollingsystem.PollingLogFileEvent.LogFileActivity;
import com.wellalin.wimshot.ApplicationLogger;

import java.util.HashMap;
import java.util.Map;

public class LogEntryRelationshipAnalyzer {
	private HashMap<String, PollingLogFileEvent> stationConnectionEvents = new HashMap<String, PollingLogFileEvent>();
	private String lastStationID;
	/**
	 * Shared across stations: successive connects get 0, 1, 2 and so on, whichever station they
	 * name.
	 */
	private int lastCallID;

	/**
	 * Creates the event on first request and returns the same object afterwards; a null station
	 * gives null, which callers treat as having no station.
	 */
	private PollingLogFileEvent getStationConnectionEvents(String stationID) {
		if (stationID == null) return null;
		PollingLogFileEvent result = stationConnectionEvents.get(stationID);
		if (result == null) {
			result = new PollingLogFileEvent(0L, stationID, null, 0L);
			stationConnectionEvents.put(stationID, result);
		}
		return result;
	}

	public void update(TOPSLogEntry entry) {
		// lastStationID is updated before the connect check, so a connect entry is counted against
		// the station it names itself.
		if (entry.hasActualStationID()) {
			lastStationID = entry.getActualStationID();
		} else {
			entry.setPresumedStationID(lastStationID);
		}

		if (entry.message instanceof TOPSLogEntry.ConnectingToStation) {
			PollingLogFileEvent sce = getStationConnectionEvents(lastStationID);
			sce.callId = lastCallID++;
			// attemptId counts connects per station, while callId is overwritten with the latest
			// shared number.
			sce.attemptId++;
		}
	}

	public static Map<String, String> getPhoneNumbers(Iterable<TOPSLogEntry> list) {
		LogEntryRelationshipAnalyzer analyzer = new LogEntryRelationshipAnalyzer();
		HashMap<String, String> result = new HashMap<String, String>();

		for (TOPSLogEntry e : list) {
			analyzer.update(e);

			if (e.message instanceof TOPSLogEntry.ConnectingToStation) {
				TOPSLogEntry.ConnectingToStation m = (TOPSLogEntry.ConnectingToStation) e.message;

				// A later connect to the same station overwrites the earlier number; "?" is stored
				// when the bracket text had no '+'.
				result.put(e.getStationID(), m.phoneNumber);
			}
		}

		return result;
	}

	public static void toTPSLogFile(final Iterable<TOPSLogEntry> list, ApplicationLogger tpsLog) {
		LogEntryRelationshipAnalyzer analyzer = new LogEntryRelationshipAnalyzer();

		for (TOPSLogEntry e : list) {
			analyzer.update(e);

			// Entries with neither an actual nor a presumed station get no event, so their line is
			// written under the device name "TOPS".
			PollingLogFileEvent sce = analyzer.getStationConnectionEvents(e.getStationID());

			String msg = createLogMessage(e, sce);
			String stationID = sce != null ? sce.getDeviceID() : "TOPS";

			// Only Warning goes through tpsLog.warning; Info, Error and Log all use tpsLog.log.
			switch(e.type) {
				case Info:
					tpsLog.log(e.getDateTime(),  stationID, msg);
					break;

				case Warning:
					tpsLog.warning(e.getDateTime(),  stationID, msg);
					break;

				case Error:
					tpsLog.log(e.getDateTime(),  stationID, msg);
					break;

				case Log:
					tpsLog.log(e.getDateTime(),  stationID, msg);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Checks run in this order, so a recognised message class decides the activity before the
	 * Error type is consulted. A FileToBeRetrieved with zero files maps to completed.
	 */
	private static LogFileActivity computeActivity(TOPSLogEntry e) {
		if (e.message instanceof TOPSLogEntry.ConnectingToStation) {
			return LogFileActivity.connecting;
		}
		else if (e.message instanceof TOPSLogEntry.ConnectedOK) {
			return LogFileActivity.files;
		}
		else if (e.message instanceof TOPSLogEntry.FileToBeRetrieved) {
			TOPSLogEntry.FileToBeRetrieved ftbr = (TOPSLogEntry.FileToBeRetrieved)e.message;

			if (ftbr.numberOfFiles > 0) {
				return LogFileActivity.retrieving;
			}

			return LogFileActivity.completed;
		}
		else if (e.message instanceof TOPSLogEntry.RetrievedFile) {
			return LogFileActivity.retrieved;
		}
		else if (e.message instanceof TOPSLogEntry.FilesImported) {
			return LogFileActivity.completed;
		}
		else if (e.message instanceof TOPSLogEntry.CommunicationToStation) {
			return LogFileActivity.error;
		}
		else if (e.message instanceof TOPSLogEntry.UnableToConnect) {
			return LogFileActivity.error;
		}
		else if (e.message instanceof TOPSLogEntry.FailedToTransferFile) {
			return LogFileActivity.error;
		}
		else if (e.type == TOPSLogEntry.TOPSLogEntryType.Error) {
			return LogFileActivity.error;
		}

		return LogFileActivity.unknown;
	}

	private static String createLogMessage(TOPSLogEntry e, PollingLogFileEvent sce) {
		// Without a station, a throwaway event is built whose action is the entry's source name,
		// or "unknown" when no source was parsed, and otherInfo is left unset.
		if (sce == null ) {
			sce = new PollingLogFileEvent(0L, e.getActualStationID(), null, 0L);
			if (e.from == null) {
				sce.actionId = LogFileActivity.unknown.name();
			}
			else {
				sce.actionId = e.from.toString();
			}
		}
		else {
			LogFileActivity lfa = computeActivity(e);
			sce.actionId = lfa.name();
			sce.otherInfo = e.message.getParameter() != null ? e.message.getParameter().toString() : e.message.toString();
		}

		// Fields are joined with commas in this order and nothing is escaped, so commas inside
		// otherInfo pass into the line unchanged.
		return sce.callId + "," + sce.attemptId + "," + sce.actionId + "," + sce.otherInfo;
	}
}
