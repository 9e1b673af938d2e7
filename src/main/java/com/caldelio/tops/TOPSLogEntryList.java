/*
 * Collects entries as a reader delivers them. It keeps one list in arrival order and one list per
 * day, keyed by getDate().
 */
package com.caldelio.tops;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TOPSLogEntryList implements TOPSLogFileReaderAdapter, Iterable<TOPSLogEntry> {
	private ArrayList<TOPSLogEntry> entries = new ArrayList<TOPSLogEntry>();
	private HashMap<Long, ArrayList<TOPSLogEntry>> days = new HashMap<Long, ArrayList<TOPSLogEntry>>();

	@Override
	public boolean receive(TOPSLogEntry entry) {
		entries.add(entry);

		long date = entry.getDate();
		ArrayList<TOPSLogEntry> listForDate = days.get(date);

		if (listForDate == null) {
			listForDate = new ArrayList<TOPSLogEntry>();
			days.put(date, listForDate);
		}

		listForDate.add(entry);

		return true;
	}

	public int size() {
		return entries.size();
	}

	@Override
	public Iterator<TOPSLogEntry> iterator() {
		return entries.iterator();
	}

	public List<TOPSLogEntry> subSet(long date) {
		// Returns the live per-day list, or null for a day with no entries.
		return days.get(date);
	}

	public Iterator<Long> getDates() {
		// Days come from a HashMap key set, so they are returned in no fixed order.
		return days.keySet().iterator();
	}
}
