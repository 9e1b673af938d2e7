/*
 * Declares the search queries over device component scans for one client; each query returns a
 * DeviceComponentScanList and declares Exception. Queries narrow the results by component ID,
 * date, time window, attachment, text filter or property. Dates and ranges are passed as long
 * values, and rangeInMillis names a span in milliseconds.
 */
package com.wellalin.pollingsystem.db;

import java.util.Collection;
import java.util.List;

public interface PsDeviceComponentScanSearch {

	DeviceComponentScanList getComponentScansDescending(
			String clientID,
			String componentID) throws Exception;

	DeviceComponentScanList getComponentTests(
			String clientID,
			String componentID,
			String testName) throws Exception;

	DeviceComponentScanList getAllComponentTests(
			String clientID,
			String componentID) throws Exception;

	DeviceComponentScanList getTrackDepartures(
			String clientID,
			String componentID) throws Exception;

	DeviceComponentScanList getComponentPhotos(
			String clientID,
			String componentID) throws Exception;

	DeviceComponentScanList getComponentPhotosOnDate(
			String clientID,
			long date,
			String componentID) throws Exception;

	/**
	 * Accepts any Iterable of component IDs, unlike the List parameters of the other queries, and
	 * also takes a format string.
	 */
	DeviceComponentScanList getMostRecentComponentPhotos(
			String clientID,
			Iterable<String> componentIDs,
			String format) throws Exception;

	DeviceComponentScanList getComponentNotes(
			String clientID,
			String filterText) throws Exception;

	DeviceComponentScanList getComponentTodo(String clientID) throws Exception;

	DeviceComponentScanList getComponentNotesWithText(String clientID, String filterText) throws Exception;

	DeviceComponentScanList getComponentScansSince(
			String clientID,
			long date) throws Exception;

	/**
	 * Takes start and end as separate long values, whereas getComponentScansAttachedToHistory and
	 * getHistoryOfAttachedComponents take a single span length instead.
	 */
	DeviceComponentScanList getComponentScansBetween(
			String clientID,
			long date_start,
			long date_end) throws Exception;

	DeviceComponentScanList getComponentScansOnDate(String clientID, long date) throws Exception;

	DeviceComponentScanList getComponentScansAttachedTo(
			String clientID,
			List<String> componentIDs,
			String matchType,
			String filterText) throws Exception;

	DeviceComponentScanList getComponentScansAttachedAndBetween(
			String clientID,
			String matchType,
			String componentID,
			long date_start,
			long date_end) throws Exception;

	DeviceComponentScanList getComponentScansAttachedToHistory(
			String clientID,
			String matchType,
			String componentID,
			long rangeInMillis) throws Exception;

	DeviceComponentScanList getLatestComponentScans(
			String clientID,
			List<String> componentIDs) throws Exception;

	DeviceComponentScanList getUser(
			String clientID,
			long date_start,
			long date_end) throws Exception;

	DeviceComponentScanList getHistoryOfAttachedComponents(
			String clientID,
			String componentID,
			long rangeInMillis) throws Exception;

	DeviceComponentScanList getComponentScansWithProperty(
			String clientID,
			String key,
			String value) throws Exception;

	/**
	 * The only query here that returns plain strings instead of a DeviceComponentScanList; it
	 * takes a property key and an int limit.
	 */
	Collection<String> getPropertyValues(
			String clientID,
			String propKey,
			int limit) throws Exception;
}
