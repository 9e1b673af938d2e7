/*
 * Holds a list of scans with query helpers. Most selectors build and return a new list and leave
 * this one unchanged, but sortByTime reorders this list in place. Date filters keep scans whose
 * time is in the half-open range from inclusive to exclusive. getForDate derives its end as one
 * calendar day after its start.
 */
package com.wellalin.pollingsystem.db;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.TimedObjectComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceComponentScanList extends ArrayList<DeviceComponentScan> {

    private static final long serialVersionUID = 1L;

    public DeviceComponentScanList selectWithProperties(){
    DeviceComponentScanList result = new DeviceComponentScanList();
    for (DeviceComponentScan scan : this) {
        if (scan.getProperties().size() > 0) result.add(scan);
    }
    return result;
    }

    public void addLastscans(Iterable<DeviceComponentRec> components) {
    for (DeviceComponentRec rec : components) {
        // Appends each record's lastScan in iteration order.
        add(rec.lastScan);
    }
    }

    public DeviceComponentScanList selectWithSerialNumber(String serialNumber) {
    DeviceComponentScanList result = new DeviceComponentScanList();
    for (DeviceComponentScan scan : this) {
        // Each scan needs a non-null serialNumber, because equals is called on it.
        if (scan.serialNumber.equals(serialNumber)) result.add(scan);
    }
    return result;
    }

    public DeviceComponentScanList selectWithSerialNumber(Iterable<String> serialNums) {
    DeviceComponentScanList result = new DeviceComponentScanList();
    for (String s : serialNums) {
        // A serial number listed twice adds its scans twice.
        result.addAll(selectWithSerialNumber(s));
    }
    return result;
    }

    public DeviceComponentScanList sortByTime() {
    TimedObjectComparator sortBy = new TimedObjectComparator();
    // The order comes from TimedObjectComparator; the list itself is returned so calls can be
    // chained.
    Collections.sort(this, sortBy);
    return this;
    }

    /**
     * Returns the first scan with a matching ID, or null if there is none.
     */
    public DeviceComponentScan getByScanID(long scanID) {
    for (DeviceComponentScan s : this) {
        if (s.scanID == scanID) {
        return s;
        }
    }
    return null;
    }

    public Collection<String> getPropertyValues(String propName) {
    // The set removes duplicate values and has no defined order; scans without the property are
    // skipped.
    Set<String> result = new HashSet<>();
    for (DeviceComponentScan scan: this) {
        String value = scan.getProperty(propName);
        if (value == null) continue;
        result.add(value);
    }
    return result;
    }

    public DeviceComponentScanList sinceDate(long dateFrom) {
    DeviceComponentScanList result = new DeviceComponentScanList();
    for (DeviceComponentScan n : this) {
        if (n.getTime() >= dateFrom) result.add(n);
    }
    return result;
    }

    public DeviceComponentScanList betweenDates(long dateFrom, long dateTo) {
    DeviceComponentScanList result = new DeviceComponentScanList();
    getBetweenDates(dateFrom, dateTo, this, result);
    return result;
    }

    public static void getForDate(long dateFrom, List<? extends DeviceComponentScan> in, List out) {
    //make dateTo one calendar day later than dateFrom
    GregorianCalendar gcDateTo = RawFmtUtils.newGregorianCalendar(dateFrom);
    // Adding a calendar day rather than a fixed 24 hours keeps the end at the same clock time on
    // the next day, even across daylight-saving shifts.
    gcDateTo.add(GregorianCalendar.DATE, 1);
    long dateTo = gcDateTo.getTimeInMillis();
    getBetweenDates(dateFrom, dateTo, in, out);
    }

    public static void getBetweenDates(long dateFrom, long dateTo, List<? extends DeviceComponentScan> in, List out) {
    for (DeviceComponentScan n : in) {
        // The end is exclusive, so a scan exactly at dateTo goes to the next window.
        if (n.getTime() >= dateFrom && n.getTime() < dateTo) out.add(n);
    }
    }
    }
