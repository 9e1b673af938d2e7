/*
 * Records one scan of a device component, built on an inherited timed lat/long coordinate. It adds
 * a scan ID, a serial number, an optional attachment (a type and an ID string), a user ID, a scan
 * type and a bag of string properties. The inherited time and coordinate state is reached through
 * setTime and hasCoordinate. The scan type can be parsed from text such as "photo_42" and falls
 * back to track. Properties hold only non-empty strings, with boolean and numeric values converted
 * to and from text.
 */
package com.wellalin.pollingsystem.db;

import geocounts.traffic.formats.LatLongCoordinateInTime;

import java.util.Properties;

public class DeviceComponentScan extends LatLongCoordinateInTime
    {
    private static final long serialVersionUID = 1L;

    public long scanID;
    public String serialNumber;

    public String attachmentType;
    public String attachmentID;

    public long userID;
    private ScanTypeID scanTypeID;

    public void setTime(long value) {
    super.dateTime = value;
    }

    public void setTimeToNow() {
    setTime(System.currentTimeMillis());
    }

    public boolean hasCoordinate() {
    return super.isSet();
    }
    
    public boolean hasAttachmentType(){
    if (attachmentType == null) return false;
    return attachmentType.length() > 0;
    }
    
    public boolean attachmentTypeEquals(String value){    
    // Reference equality covers the case where both are null; a null attachmentType with a
    // non-null value gives false, and otherwise case is ignored.
    if (attachmentType == value) return true;
    if (attachmentType != null) return attachmentType.equalsIgnoreCase(value);
    return false;
    }

    public boolean hasAttachmentID() {
    if (attachmentID == null) return false;
    return attachmentID.length() > 0;
    }
    
    public void attach(String attachType, Object toID) {
    attachmentType = attachType;
    // The ID is kept as the object's toString text; a null object clears it.
    attachmentID = toID != null ? toID.toString() : null;
    }

    
    public enum ScanTypeEnum {
    track, photo, test, draw, note, rental, f
    }

    public static class ScanTypeID {
    
    public final ScanTypeEnum type;
    public String IDValue;

    /**
     * A null argument, or text that starts with no constant name, gives track with no ID.
     */
    public ScanTypeID (String text) {
        if (text == null) {
            this.type = ScanTypeEnum.track;
            this.IDValue = null;
            return;
        }
        for (ScanTypeEnum e : ScanTypeEnum.values()) {
            // The first constant in declaration order whose name is a prefix wins, and the
            // character after the prefix is skipped without checking it: "photo_42" gives photo
            // and "42". Plain "photo" makes substring throw, so IDValue stays null.
            if (text.startsWith(e.name())) {
                this.type = e;
                try {
                    this.IDValue = text.substring(e.name().length()+1);
                } catch (Throwable e1) {
                }
                return;
            }
        }
        this.type = ScanTypeEnum.track;
        this.IDValue = null;
    }

    public ScanTypeID(ScanTypeEnum tp, String idvalue) {
        this.type = tp;
        this.IDValue = idvalue;
    }

    @Override
    public String toString() {
        // Writes name_ID, the form the text constructor parses back.
        StringBuilder result = new StringBuilder(type.name());
        if (IDValue != null) {
            result.append('_');
            result.append(IDValue);
        }
        return result.toString();
    }
    }

    public ScanTypeID getScanTypeID() {
    // Never returns null: when unset, a new track instance is returned but not stored.
    return scanTypeID == null ? new ScanTypeID(null) : scanTypeID;
    }
    public void setScanTypeID(String value) {
    scanTypeID = new ScanTypeID(value);
    }
    public void setScanTypeID(ScanTypeEnum tp, String IDValue) {
    scanTypeID = new ScanTypeID(tp, IDValue);
    }

    private final Properties props = new Properties();

    public Properties getProperties() {
    return props;
    }

    public void setProperties(Properties data) {
    props.clear();
    props.putAll(data);
    }

    public void setProperty(String key, String value) {
    // The old entry is removed first, so a null or empty value deletes the key instead of storing
    // it.
    props.remove(key);
    if (value == null) {
        return;
    }
    if (value.length() == 0) {
        return;
    }
    props.setProperty(key, value);
    }

    public void setProperty(String key, boolean value) {
    props.setProperty(key, Boolean.toString(value));
    }

    public void setProperty(String key, long value) {
    setProperty(key, Long.toString(value));
    }

    public long getLong(String key, long defaultValue) {
    // The value goes through double parsing and is then cast, so "3.9" gives 3.
    return (long) getProperty(key, defaultValue);
    }

    public void setProperty(String key, double value) {
    setProperty(key, Double.toString(value));
    }

    public double getProperty(String key, double defaultValue) {
    try {
        // A missing key makes parseDouble throw on null, and non-numeric text also throws; both
        // return the default.
        return Double.parseDouble(props.getProperty(key));
    }
    catch(Exception ex) {
        return defaultValue;
    }
    }

    public String getProperty(String key, String defaultValue) {
    return props.getProperty(key, defaultValue);
    }

    public boolean getProperty(String key, boolean defaultValue) {
    String value = props.getProperty(key);
    if (value == null) {
        return defaultValue;
    }
    // Only exact lowercase "true" is true; "TRUE" gives false, not the default.
    return value.equals("true");
    }
    public String getProperty(String key) {
    return props.getProperty(key);
    }

    public void removeProperty(String key) {
    props.remove(key);
    }


    public String getText() {
    return getProperty("text");
    }
    public void setText(String value) {
    setProperty("text", value);
    }

    @Override
    public String toString() {
    return scanID + " " + serialNumber + " " + getText();
    }

    public void copyFrom(DeviceComponentScan scan) {
    if (scan == null) return;
    this.scanID = scan.scanID;
    this.serialNumber = scan.serialNumber;
    this.setFrom(scan);
    this.attachmentType = scan.attachmentType;
    this.attachmentID = scan.attachmentID;
    this.userID = scan.userID;
    // The ScanTypeID object is shared with the source, not copied; properties are copied entry by
    // entry.
    this.scanTypeID = scan.scanTypeID;
    this.setProperties(scan.props);
    }

    }
