/*
 * Defines the sortable columns of a logger listing. Each constant is a function that pulls one
 * value from a LoggerRec, and the same constant serves as a Comparator over the string form of
 * that value; LoggerRecList.sortByField passes a constant straight to Collections.sort.
 */
package com.wellalin.pollingsystem.db;

import com.vaultagemedia.apputils.Nullifier;

import java.util.Comparator;
import java.util.function.Function;

public enum LoggerRecFieldEnum implements Function<LoggerRec, Object>, Comparator<LoggerRec> {

	loggerid {
		@Override
		public Object apply(LoggerRec t) {
			return t.getPrimaryKey();
		}
	},
	deviceid {
		@Override
		public Object apply(LoggerRec t) {
			return t.device_id;
		}
	},
	stationid {
		@Override
		public Object apply(LoggerRec t) {
			return t.site_ownerid;
		}
	},
	status {
		@Override
		public Object apply(LoggerRec t) {
			return t.getStatus();
		}
	},

	groupid {
		@Override
		public Object apply(LoggerRec t) {
			return t.pg_id;
		}
	},

	statusvol {
		@Override
		public Object apply(LoggerRec t) {
			// A null or empty rating throws inside the try and gives null; the rating "B2" gives
			// "B".
			try {
				return t.getDataQCRating().substring(0, 1);
			}
			catch (Exception e) {
				return null;
			}

		}
	},
	statusclass {
		@Override
		public Object apply(LoggerRec t) {
			// Needs at least two characters: "B2" gives "2", while "B" gives null.
			try {
				return t.getDataQCRating().substring(1, 2);
			}
			catch (Exception e) {
				return null;
			}

		}
	},

	ip_address {
		@Override
		public Object apply(LoggerRec t) {
			return t.ip_address;
		}
	},
	phone_number {
		@Override
		public Object apply(LoggerRec t) {
			return t.phone_number;
		}
	},
	status_message {
		@Override
		public Object apply(LoggerRec t) {
			return t.status_message;
		}
	};

	public String getAsString(LoggerRec rec) {
		Object result = apply(rec);
		return result != null ? result.toString() : null;
	}

	/**
	 * Compares strings, not numbers, so logger ids 10 and 9 sort as "10" before "9"; null values
	 * go through Nullifier.notNull before the comparison.
	 */
	@Override
	public int compare(LoggerRec o1, LoggerRec o2) {
		String a = Nullifier.notNull(getAsString(o1)).toString();
		String b = Nullifier.notNull(getAsString(o2)).toString();
		return a.compareTo(b);
	}

}
