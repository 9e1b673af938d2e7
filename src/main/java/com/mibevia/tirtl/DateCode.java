/*
 * Holds a year, month and day as a value that hashes and compares by the packed number
 * year*10000+month*100+day, so ArrayList.contains finds duplicates. Month is kept zero-based:
 * assignTo stores it straight into Calendar.MONTH, and toString adds one.
 */
package com.mibevia.tirtl;

import com.wellalin.traffic.common.TimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

class DateCode implements Comparable<DateCode> { 
	final int year;
	final int month;
	final int day;
	
	protected DateCode(TimeUtils.DateTimeElements dateTime) { 
		this.year = dateTime.year;
		this.month = dateTime.month;
		this.day = dateTime.day;
	}
	
	protected DateCode(int[] ymd) { 
		this.year = ymd[0];
		this.month = ymd[1];
		this.day = ymd[2];
	}
	
	@Override
	public int hashCode() {
		// Month 11 and day 30 add 1130, which stays below 10000, so ordering goes by year, then
		// month, then day.
		return (year*10000) + (month*100) + day;
	}
	
	public boolean equals(int[] ymd) { 
		return (year == ymd[0]) && (month==ymd[1]) && (day==ymd[2]);
	}
	
	@Override
	public final boolean equals(Object dc) {
		if (dc instanceof DateCode) { 
			return hashCode() == ((DateCode) dc).hashCode();
		} else {
			return false;
		}
	}
	
	@Override
	public int compareTo(DateCode dc) {
		return hashCode() - dc.hashCode();
	}
	
	public void assignTo(GregorianCalendar gc) { 
		gc.set(Calendar.YEAR, year);
		gc.set(Calendar.MONTH, month);
		gc.set(Calendar.DAY_OF_MONTH, day);
	}
	
	public String toString() { 
		return year + "/" + (month+1) + "/" + day;
	}
}
