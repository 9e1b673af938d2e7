/*
 * Reads device component scan records for one client from a database and turns each row into a
 * DeviceComponentScan collected in a DeviceComponentScanList. Nearly every query method follows
 * one pattern. It borrows a pooled connection from the parent, takes an SQL statement from the
 * parent's table by index or builds one with a get1xx helper, binds the client ID as parameter 1
 * and then its own filters, and runs the query. The rows go through addDeviceScans, and the
 * connection, statement and result set go back to the parent in a finally block. All row mapping
 * happens in assignDeviceComponentScan, so every statement used here must return the same ten
 * columns in the same order. Several methods only delegate, for example the date-range and
 * track-departure lookups.
 */
package com.wellalin.pollingsystem.db.impl;

import com.wellalin.pollingsystem.db.DeviceComponentScan;
import com.wellalin.pollingsystem.db.DeviceComponentScanList;
import com.wellalin.pollingsystem.db.PsDeviceComponentScanSearch;
import com.vaultagemedia.apputils.Nullifier;
import com.vaultagemedia.apputils.jdbc.PooledConnection;

import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.operators.DelimitedLineBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

public class PsDeviceComponentScanSearchImpl implements PsDeviceComponentScanSearch {

    /**
     * Supplies the connections, the SQL table and the release routine; this class keeps no state
     * of its own besides this reference.
     */
    private final PsDeviceComponentsImpl    parent;

    protected PsDeviceComponentScanSearchImpl(PsDeviceComponentsImpl parent) {
        this.parent = parent;
    }
    
    /**
     * Each query method calls this once and must pass the result to release in its finally block,
     * so the connection goes back to the parent.
     */
    protected PooledConnection createConn() throws Exception {
        return parent.createConn();
    }
    
    private String getSQL(int index) {
        return parent.getSQL().get(index);
    }

    /**
     * Any of the three arguments may be null; getComponentScansAttachedTo passes null for the
     * result set because it has already closed each one itself.
     */
    private void release(PooledConnection pc, Statement s, ResultSet rs) {
        parent.release(pc, s, rs);
    }
    
    @Override
    public DeviceComponentScanList getComponentScansDescending(String clientID, String serialNumber) throws Exception {
        DeviceComponentScanList result = new DeviceComponentScanList();
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String _sql = getSQL(118);
            ps = c.prepareStatement(_sql);
            ps.setString(1, clientID);
            ps.setString(2, serialNumber);
            rs = ps.executeQuery();
            addDeviceScans(rs, result);
        }
        finally {
            release(c, ps, rs);
        }
        return result;
    }
    
    @Override
    public DeviceComponentScanList getComponentScansAttachedTo(String clientID, List<String> serialNumbers, String attachmentType, String attachmentID) throws Exception {
        DeviceComponentScanList result = new DeviceComponentScanList();
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            ps = c.prepareStatement(getSQL(113));
            ps.setString(1, clientID);
            ps.setString(3, attachmentType);
            ps.setString(4, attachmentID);
            
            for (String serialNumber : serialNumbers) {
                ps.setString(2, serialNumber);
                
                rs = ps.executeQuery();
                // Each result set is closed before the next executeQuery replaces rs. For that
                // reason the final release gets null instead of a result set.
                try {
                    addDeviceScans(rs, result);
                }
                finally {
                    rs.close();
                }
            }
        }
        finally {
            release(c, ps, null);
        }
        return result;
    }

    @Override
    public DeviceComponentScanList getComponentScansAttachedAndBetween(String clientID, String serialNumber, String attachmentType, long fromTime, long toTime)
            throws Exception {
        DeviceComponentScanList result = new DeviceComponentScanList();
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(getSQL(124));
            
            ps.setString(1, clientID);
            ps.setString(2, serialNumber);
            ps.setString(3, attachmentType);
            ps.setTimestamp(4, new Timestamp(fromTime));
            ps.setTimestamp(5, new Timestamp(toTime));
            
            rs = ps.executeQuery();
            addDeviceScans(rs, result);
        }
        finally {
            release(c, ps, rs);
        }
        return result;
    }

    @Override
    public DeviceComponentScanList getComponentScansAttachedToHistory(String clientID, String attachmentType, String attachmentID, long sinceTime) throws Exception {
        DeviceComponentScanList result = new DeviceComponentScanList();
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(getSQL(116));
            
            ps.setString(1, clientID);
            ps.setString(2, attachmentType);
            ps.setString(3, attachmentID);
            c.setDate(ps, 4, sinceTime);
            
            rs = ps.executeQuery();
            addDeviceScans(rs, result);
        }
        finally {
            release(c, ps, rs);
        }
        return result;
    }

    @Override
    public DeviceComponentScanList getTrackDepartures(String clientID, String serialNumber) throws Exception {
        return getScansWithID(clientID, serialNumber, "track_depart");
    }

    @Override
    public DeviceComponentScanList getComponentPhotos(String clientID, String serialNumber) throws Exception {
        DeviceComponentScanList result = new DeviceComponentScanList();
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            ps = c.prepareStatement(getSQL(107));
            ps.setString(1, clientID);
            ps.setString(2, serialNumber);
            rs = ps.executeQuery();
            addDeviceScans(rs, result);
        }
        finally {
            release(c, ps, rs);
        }
        return result;
    }

    @Override
    public DeviceComponentScanList getComponentPhotosOnDate(String clientID, long date, String serialNumber) throws Exception {
        GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(date);
        
        DeviceComponentScanList result = new DeviceComponentScanList();
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            ps = c.prepareStatement(getSQL(123));
            ps.setString(1, clientID);
            ps.setString(2, serialNumber);
            // The start Timestamp must be taken before gc.add below, because add changes the same
            // calendar in place.
            ps.setTimestamp(3, new Timestamp(gc.getTimeInMillis()));
            // end of the range is one day later
            gc.add(GregorianCalendar.DATE, 1);
            ps.setTimestamp(4, new Timestamp(gc.getTimeInMillis()));
            rs = ps.executeQuery();
            addDeviceScans(rs, result);
        }
        finally {
            release(c, ps, rs);
        }
        return result;
    }
    
    @Override
    public DeviceComponentScanList getMostRecentComponentPhotos(String clientID, Iterable<String> serialNumbers, String scanTypeID) throws Exception {
        DeviceComponentScanList result = new DeviceComponentScanList();
        for (String serialNumber : serialNumbers) {
            DeviceComponentScan scan = parent.getMostRecentComponentPhoto(clientID, serialNumber, scanTypeID);
            result.add(scan);
        }
        return result;
    }

    
    @Override
    public DeviceComponentScanList getComponentTests(String clientID, String serialNumber, String testTypeID) throws Exception {
        return getScansWithID(clientID, serialNumber, testTypeID);
    }

    /**
     * Shared by getComponentTests and getTrackDepartures: binds client ID, serial number and a
     * type ID to statement 109.
     */
    private DeviceComponentScanList getScansWithID(String clientID, String serialNumber, String testTypeID) throws Exception {
        DeviceComponentScanList result = new DeviceComponentScanList();
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            ps = c.prepareStatement(getSQL(109));
            ps.setString(1, clientID);
            ps.setString(2, serialNumber);
            ps.setString(3, testTypeID);
        
            rs = ps.executeQuery();
            addDeviceScans(rs, result);
        }
        finally {
            release(c, ps, rs);
        }
        return result;
    }

    @Override
    public DeviceComponentScanList getAllComponentTests(String clientID, String scanTypeID) throws Exception {
        DeviceComponentScanList result = new DeviceComponentScanList();
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(getSQL(112));
            ps.setString(1, clientID);
            ps.setString(2, scanTypeID);
            
            rs = ps.executeQuery();
            addDeviceScans(rs, result);
        }
        finally {
            release(c, ps, rs);
        }
        return result;
    }

    @Override
    public DeviceComponentScanList getComponentNotes(String clientID, String serialNumber) throws Exception {
        DeviceComponentScanList result = new DeviceComponentScanList();
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(getSQL(115));
            ps.setString(1, clientID);
            ps.setString(2, serialNumber);
            
            rs = ps.executeQuery();
            addDeviceScans(rs, result);
        }
        finally {
            release(c, ps, rs);
        }
        return result;
    }
    
    @Override
    public DeviceComponentScanList getComponentTodo(String clientID) throws Exception {
        DeviceComponentScanList result = new DeviceComponentScanList();
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            ps = c.prepareStatement(getSQL(135));
            ps.setString(1, clientID);
            
            rs = ps.executeQuery();
            addDeviceScans(rs, result);
        }
        finally {
            release(c, ps, rs);
        }
        return result;
    }
    
    @Override
    public DeviceComponentScanList getComponentNotesWithText(String clientID, String text) throws Exception {
        DeviceComponentScanList result = new DeviceComponentScanList();
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = parent.getSQL().get127(text);
            ps = c.prepareStatement(sql);
            ps.setString(1, clientID);
            
            rs = ps.executeQuery();
            addDeviceScans(rs, result);
        }
        finally {
            release(c, ps, rs);
        }
        return result;
    }

    @Override
    public DeviceComponentScanList getComponentScansSince(String clientID, long timeSince) throws Exception {
        DeviceComponentScanList result = new DeviceComponentScanList();
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(getSQL(97));
            ps.setString(1, clientID);
            ps.setTimestamp(2, new Timestamp(timeSince));
            
            rs = ps.executeQuery();
            addDeviceScans(rs, result);
        }
        finally {
            release(c, ps, rs);
        }
        return result;
    }

    @Override
    public DeviceComponentScanList getComponentScansBetween(String clientID, long fromTime, long toTime) throws Exception {
        DeviceComponentScanList result = new DeviceComponentScanList();
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(getSQL(119));
            ps.setString(1, clientID);
            ps.setTimestamp(2, new Timestamp(fromTime));
            ps.setTimestamp(3, new Timestamp(toTime));
            
            rs = ps.executeQuery();
            addDeviceScans(rs, result);
        }
        finally {
            release(c, ps, rs);
        }
        return result;
    }

    @Override
    public DeviceComponentScanList getComponentScansOnDate(String clientID, long fromTime) throws Exception {
        return getComponentScansBetween(clientID, fromTime, fromTime + RawFmtUtils.MSEC_IN_DAY);
    }

    
    @Override
    public DeviceComponentScanList getLatestComponentScans(String clientID, List<String> serialNumbers) throws Exception {
        String serialParams = DelimitedLineBuilder.asSQLParams(serialNumbers);
        
        DeviceComponentScanList result = new DeviceComponentScanList();
        if (serialParams.length() == 0) {
            return result;
        }
        
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            String sql = parent.getSQL().get126(serialParams.toString());
            ps = c.prepareStatement(sql);
            ps.setString(1, clientID);
            rs = ps.executeQuery();
            // Maps rows directly instead of calling addDeviceScans; the result is the same, and
            // the return inside try still runs the finally release.
            while (rs.next()) {
                result.add(toDeviceComponentScan(rs));
            }
            return result;
        }
        finally {
            release(c, ps, rs);
        }
    }

    @Override
    public DeviceComponentScanList getUser(String clientID, long userID, long sinceTime) throws Exception {
        DeviceComponentScanList result = new DeviceComponentScanList();
        String sql = getSQL(132);
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(sql);
            ps.setString(1, clientID);
            ps.setLong(2, userID);
            ps.setTimestamp(3, new Timestamp(sinceTime));
            
            rs = ps.executeQuery();
            addDeviceScans(rs, result);
        }
        finally {
            release(c, ps, rs);
        }
        return result;        
    }
    
    @Override
    public DeviceComponentScanList getHistoryOfAttachedComponents(String clientID, String attachedToSerial, long sinceTime) throws Exception {
        DeviceComponentScanList result = new DeviceComponentScanList();
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(getSQL(96));
            ps.setString(1, clientID);
            ps.setString(2, attachedToSerial);            
            ps.setTimestamp(3, new Timestamp(sinceTime));

            rs = ps.executeQuery();
            addDeviceScans(rs, result);
        }
        finally {
            release(c, ps, rs);
        }
        return result;        
    }
    
    @Override
    public DeviceComponentScanList getComponentScansWithProperty(String clientID, String propName, String propValue) throws Exception {
        String sql = parent.getSQL().get130(propName + "=" + Nullifier.notNull(propValue));
        
        DeviceComponentScanList result = new DeviceComponentScanList();
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            ps = c.prepareStatement(sql);
            ps.setString(1, clientID);
        
            rs = ps.executeQuery();
            addDeviceScans(rs, result);
        }
        finally {
            release(c, ps, rs);
        }
        return result;        
    }
    
    @Override
    public Collection<String> getPropertyValues(String clientID, String propName, int year) throws Exception {
        long fromTime = RawFmtUtils.newGregorianCalendar(year, GregorianCalendar.JANUARY, 1, 0).getTimeInMillis();
        long toTime = RawFmtUtils.newGregorianCalendar(year + 1, GregorianCalendar.JANUARY, 1, 0).getTimeInMillis();
        
        String sql = parent.getSQL().get131(propName + "=");
        
        DeviceComponentScanList scans = new DeviceComponentScanList();
        PooledConnection c = createConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            ps = c.prepareStatement(sql);
            ps.setString(1, clientID);
            ps.setTimestamp(2, new Timestamp(fromTime));            
            ps.setTimestamp(3, new Timestamp(toTime));
        
            rs = ps.executeQuery();
            addDeviceScans(rs, scans);
        }
        finally {
            release(c, ps, rs);
        }
        
        return scans.getPropertyValues(propName);
    }
    
    /**
     * Appends to result without clearing it, so repeated calls add up rows from several result
     * sets.
     */
    private void addDeviceScans(ResultSet rs, DeviceComponentScanList result) throws Exception {
        while (rs.next()) {
            DeviceComponentScan scan = toDeviceComponentScan(rs);
            result.add(scan);
        }
    }

    /**
     * Protected so a subclass can change how a row becomes a scan; the field mapping itself lives
     * in assignDeviceComponentScan.
     */
    protected DeviceComponentScan toDeviceComponentScan(ResultSet rs) throws Exception {
        DeviceComponentScan result = new DeviceComponentScan();
        assignDeviceComponentScan(rs, result);
        return result;
    }
    
    /**
     * Reads the columns by position: 1 scan ID, 2 serial number, 3 time, 4 longitude, 5 latitude,
     * 6 user ID, 7 attachment type, 8 attachment ID, 9 property blob, 10 scan type ID. Column 3
     * must not be null, because getTime is called on the returned Timestamp directly.
     */
    protected void assignDeviceComponentScan(ResultSet rs, DeviceComponentScan scan) throws Exception {
        scan.scanID = rs.getLong(1);
        scan.serialNumber = rs.getString(2);
        scan.setTime(rs.getTimestamp(3).getTime());
        scan.getCoordinate().longitude = rs.getDouble(4);
        scan.getCoordinate().latitude = rs.getDouble(5);
        scan.userID = rs.getLong(6);
        scan.attachmentType = rs.getString(7);
        scan.attachmentID = rs.getString(8);
        // The properties are decoded from column 9 by the shared PsLoggersImpl.getPropsFromBlob
        // helper.
        scan.setProperties(PsLoggersImpl.getPropsFromBlob(rs, 9));     
        scan.setScanTypeID(rs.getString(10));
    }

}
