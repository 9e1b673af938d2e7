/*
 * Reads and writes device components and their scan events through pooled JDBC connections, with
 * each query text fetched from getSQL() by number and its parameters bound by position. Component
 * queries all go through convertComponents_17, which maps each row with setDeviceComponentRec_17,
 * so every such query must return the same eighteen columns in the same order. A component row
 * carries only the scan ID of its last scan; assignComponentScans fills in the rest of that scan
 * afterwards, with one lookup per component. Most methods open and release their own connection,
 * while scan inserts, serial number changes and imports share one transactional connection that is
 * committed only after every step succeeds.
 */
package com.wellalin.pollingsystem.db.impl;

import com.wellalin.pollingsystem.db.DeviceComponentRec;
import com.wellalin.pollingsystem.db.DeviceComponentRecAttributeEnum;
import com.wellalin.pollingsystem.db.DeviceComponentRecList;
import com.wellalin.pollingsystem.db.DeviceComponentRecSearchKey;
import com.wellalin.pollingsystem.db.DeviceComponentScan;
import com.wellalin.pollingsystem.db.PsDeviceComponentScanSearch;
import com.wellalin.pollingsystem.db.PsDeviceComponents;
import com.wellalin.pollingsystem.db.PsImportDeviceComponentScan;
import com.wellalin.pollingsystem.db.PsPollingFactory;
import com.wellalin.pollingsystem.db.STANDARD_SEQUENCE;
import com.vaultagemedia.apputils.Nullifier;
import com.vaultagemedia.apputils.jdbc.PooledConnection;

import geocounts.traffic.formats.LatLongCoordinateInTime;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.operators.DelimitedLineBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The connection helpers createConn, createConnInTransaction, getSQL and release come from
 * PsPollingDBImpl. Every public method here finishes its own database work, except the import
 * helper, which keeps a connection open across many calls.
 */
public class PsDeviceComponentsImpl extends PsPollingDBImpl implements PsDeviceComponents{

	public PsDeviceComponentsImpl(PsPollingFactory psFactory) {
		super(psFactory);
	}

	/**
	 * Looks a component up with query 121, binding only the serial number. When addLastScan is
	 * set, the scans are filled with a null client ID, which makes assignComponentScans choose its
	 * query that takes no client ID.
	 */
	@Override
	public DeviceComponentRecList getComponentBySerialNumber(String serialNumber, boolean addLastScan)
			throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			String sql = getSQL().get(121);//getComponentBySerialNumber
			ps = c.prepareStatement(sql);
			ps.setString(1, serialNumber);
			
			DeviceComponentRecList result = convertComponents_17(ps);
			if (addLastScan){
				assignComponentScans(null, result);
			}
			return result;
		}finally{
			super.release(c, ps, null);
		}
	}


	/**
	 * Copies one row into a record by fixed column position: column 2 becomes lastScan.scanID and
	 * column 14 the condition code. Under JDBC a SQL NULL in an int or double column reads as 0,
	 * so a component without a last scan gets scanID 0. The "> 0" checks in assignComponentScans
	 * and getLatestComponentScan treat that 0 as no scan.
	 */
	private void setDeviceComponentRec_17(ResultSet rs, DeviceComponentRec result) throws Exception {
		result.clientID = rs.getString(1);
		result.lastScan.scanID = rs.getLong(2);
		result.setAssetClassID(rs.getString(3));
		result.componentType= rs.getString(4);
		result.modelNumber= rs.getString(5);
		result.setSerialNumber(rs.getString(6));
		result.lotNumber= rs.getString(7);
		result.photoURL= rs.getString(8);
		result.owner= rs.getString(9);
		result.ownerAssetID= rs.getString(10);
		result.purchaseValueCents= rs.getInt(11);
		result.comment= rs.getString(12);
		result.lifeMeasure= rs.getDouble(13);
		result.setCondition(rs.getInt(14));
		result.operator= rs.getString(15);
		result.key.set(rs.getString(16));
		result.weightKg= rs.getInt(17);
		result.password.set(rs.getString(18));
	}


	/**
	 * Runs the search chosen by key and then, if asked, fills each record's last scan. Because a
	 * null client ID is passed, the scan query without a client ID is used.
	 */
	@Override
	public DeviceComponentRecList getComponentsBy(
			String clientID,
			DeviceComponentRecSearchKey key, String value, int maxCount, boolean addLastScan)
			throws Exception {
		DeviceComponentRecList result = getComponentsBy(clientID, key, value, maxCount);
		if (addLastScan){
			assignComponentScans(null, result);
		}
		return result;
	}

	/**
	 * Dispatches on the search key, and the key decides how value is read: as free text, an asset
	 * class, a serial number, a number to parse, or a space-separated list. A key not handled here
	 * falls to the default and yields an empty list rather than an error.
	 */
	private DeviceComponentRecList getComponentsBy(
			String clientID,
			DeviceComponentRecSearchKey key, String value, int maxCount)
			throws Exception {
		switch(key){
			case ByText:{
				return getComponentsByText(clientID, value, maxCount);
			}
			
			case All:{
				// maxCount is ignored here, and the false flag orders the rows by asset class.
				return getAllComponents(clientID, false);
			}
			
			case ByAssetClass:{
				return getComponentsByAssetClass(clientID, value);
			}
			case ByAttachedTo:{
				return getComponentsAttachedTo(clientID, value);
			}
			case ByCondition:{
				// value must hold a decimal integer; null or any other text makes Integer.parseInt
				// throw NumberFormatException, which reaches the caller.
				return getComponentsByCondition(clientID, Integer.parseInt(value));
			}
			case ByConditionIsUnusable:{
				return getComponentsByConditionIsUnusable(clientID);
			}
			case ByWithCurrentScan:{
				// As with ByCondition, a non-numeric value throws NumberFormatException, here from
				// Long.parseLong.
				return getComponentsWithCurrentScan(clientID, Long.parseLong(value));
			}
			case BySerialNumbers:{
				if (value == null){
					return new DeviceComponentRecList();
				}
				// For example "A1 B2" gives two serial numbers, and each is looked up separately.
				String[] serialNumbers = RawFmtUtils.split(value, ' ');
				return getComponentsBySerialNumbers(clientID, serialNumbers);
			}
			case ByHasKey:{
				return getComponentsByKey(clientID, value);
			}
			case ByHasShelf:{
				return getComponentsByShelf(clientID, value);
			}
			
			default:{
				return new DeviceComponentRecList();
			}
		}
		
	}
	
	
	
	/**
	 * Runs one query on its own connection per serial number, through
	 * getComponentBySerialNumber(clientID, serial). Serials that produce no record are skipped, so
	 * the output can be shorter than the input but keeps the input order.
	 */
	private DeviceComponentRecList getComponentsBySerialNumbers(
			String clientID, String[] serialNumbers)
			throws Exception {
		DeviceComponentRecList result = new DeviceComponentRecList();
		
		for (String sN : serialNumbers){
			DeviceComponentRec rec = this.getComponentBySerialNumber(clientID, sN);
			if (rec != null){
				result.add(rec);
			}
		}
		
		return result;
	}


	/**
	 * Returns an empty list when Nullifier turns the key into null. Otherwise get98 places the key
	 * into the SQL text instead of binding it, and only clientID is bound.
	 */
	private DeviceComponentRecList getComponentsByKey(String clientID, String key)
			throws Exception {
		key = Nullifier.nullify(key);
		if (key == null){
			return new DeviceComponentRecList();
		}
		
		String sql = getSQL().get98(key);
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			return convertComponents_17(ps);
		}finally{
			super.release(c, ps, null);
		}
	}
	
	/**
	 * Same shape as getComponentsByKey, except that get136 places the lot number into the SQL
	 * text.
	 */
	private DeviceComponentRecList getComponentsByShelf(String clientID, String lotNumber)
			throws Exception {
		
		lotNumber = Nullifier.nullify(lotNumber);
		if (lotNumber == null){
			return new DeviceComponentRecList();
		}
		
		String sql = getSQL().get136(lotNumber);
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			return convertComponents_17(ps);
		}finally{
			super.release(c, ps, null);
		}
	}
	
	
	private DeviceComponentRecList getComponentsByText(String clientID,
			String text, int maxCount) throws Exception {
		
		HashMap<String,DeviceComponentRec> result = new HashMap<String,DeviceComponentRec>();
		// Null text, or text under three characters, returns an empty list without touching the
		// database.
		if (text== null || text.length() < 3){
			return DeviceComponentRecList.createFrom(result.values());//return empty
		}
		
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			String sql = getSQL().get(120);//comp text search
			// Doubling single quotes keeps the text a single SQL literal because it is pasted into
			// the statement rather than bound. For example, O'Neil becomes O''Neil.
			text = text.replace("'", "''");//escape quotes for the SQL literal
			// All six placeholders receive the same text, so the query can match it against
			// several columns at once.
			sql = sql.replace("{0}", text);
			sql = sql.replace("{1}", text);
			sql = sql.replace("{2}", text);
			sql = sql.replace("{3}", text);
			sql = sql.replace("{4}", text);
			sql = sql.replace("{5}", text);
			
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			
			ResultSet rs =null;	
			rs = ps.executeQuery();
			
			while(rs.next()){
				DeviceComponentRec rec = new DeviceComponentRec();
				setDeviceComponentRec_17(rs, rec );
				// Keying by serial number collapses duplicate rows for one component into one
				// entry, and the later row wins. The returned list follows HashMap iteration
				// order, not the query's order.
				result.put(rec.serialNumber(), rec);
				// The limit counts distinct serial numbers. With maxCount 0 or below the size
				// never equals it, so every row is read. With maxCount 20 the loop returns as soon
				// as the 20th distinct serial arrives, and the finally block still releases the
				// connection.
				if (result.size() == maxCount){
					return DeviceComponentRecList.createFrom(result.values());
				}
			}
			
			
			
		}finally{
			super.release(c, ps, null); 
		}
		
		return DeviceComponentRecList.createFrom(result.values());
	}

	@Override
	public DeviceComponentRecList getAllComponents(
			String clientID, boolean orderBySerialOrAssetClass) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			
			String sql = getSQL().get(77);//getAllComponents
			 // The ORDER BY clause is appended to query 77, so that query must end at a point
			 // where an ORDER BY can follow. true sorts by serialnum, false by assetclass.
			 sql += " ORDER BY " + (orderBySerialOrAssetClass? "serialnum" : "assetclass");
			
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			return convertComponents_17(ps);
		}finally{
			super.release(c, ps, null);
		}
	}
	
	private DeviceComponentRecList getComponentsByAssetClass(
			String clientID, String assetClass) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			
			String sql = getSQL().get(79);//getComponentsByAssetClass
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			ps.setString(2, assetClass);
			return convertComponents_17(ps);
		}finally{
			super.release(c, ps, null);
		}
	}
	
	
	
	
	
	
	/**
	 * Null or empty input yields an empty list. A single class reuses the two-parameter asset
	 * class query. Two or more classes are formatted by DelimitedLineBuilder into a parameter list
	 * that get128 places in the SQL text, and only clientID is bound.
	 */
	@Override
	public DeviceComponentRecList getComponentsByAssetClasses(
			String clientID, String[] assetClasses, boolean addLatestScan) throws Exception {
		
		if (assetClasses == null){
			return new DeviceComponentRecList();
		}
		if (assetClasses.length == 0){
			return new DeviceComponentRecList();
		}
		
		if (assetClasses.length == 1){
			DeviceComponentRecList single = getComponentsByAssetClass(clientID, assetClasses[0]);
			if (addLatestScan){
				assignComponentScans(clientID, single);
			}
			return single;
		}
		
		String assetClassParams = DelimitedLineBuilder.asSQLParams(assetClasses);
		
		DeviceComponentRecList result = null;
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			String sql = getSQL().get128(assetClassParams);//getComponentsByAssetClasses
			
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			
			result = convertComponents_17(ps);
		}finally{
			super.release(c, ps, null);
		}
		
		
		// Scans are filled after the component connection has been released, and with the real
		// clientID. So the scan query that takes a client ID is used here, unlike in
		// getComponentsBy.
		if (addLatestScan){
			assignComponentScans(clientID, result);
		}
		
		return result;
	}
	
	private DeviceComponentRecList getComponentsByCondition(
			String clientID, int conditionCode) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			
			String sql = getSQL().get(99);//getComponentsByCondition
			
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			ps.setInt(2, conditionCode);
			return convertComponents_17(ps);
		}finally{
			super.release(c, ps, null);
		}
	}
	
	private DeviceComponentRecList getComponentsByConditionIsUnusable(
			String clientID) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			
			String sql = getSQL().get(102);//getComponentsByConditionIsUnusable
			
			ps = c.prepareStatement(sql);
			ps.setString(1, clientID);
			return convertComponents_17(ps);
		}finally{
			super.release(c, ps, null);
		}
	}
	


	/**
	 * Builds a map from the first column to the count in the second. If the query returned the
	 * same key twice, the later count would replace the earlier one.
	 */
	@Override
	public Map<String, Integer> getComponentCountByAssetClass(String clientID) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		ResultSet rs = null;
		try{

			String sql = getSQL().get(100);//getComponentCountByAssetClass
			ps = c.prepareStatement(sql);

			ps.setString(1, clientID);	
			rs = ps.executeQuery();

			HashMap<String,Integer> result = new HashMap<String,Integer>();
			while(rs.next()){
				result.put(rs.getString(1), rs.getInt(2));
			}
			return result;
		}finally{
			super.release(c, ps, rs);
		}
	}
	
	/**
	 * Same pattern as getComponentCountByAssetClass, run on query 125.
	 */
	@Override
	public Map<String, Integer> getComponentCountByOwner(String clientID) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		ResultSet rs = null;
		try{

			String sql = getSQL().get(125);//getComponentCountByOwner
			ps = c.prepareStatement(sql);

			ps.setString(1, clientID);	
			rs = ps.executeQuery();

			HashMap<String,Integer> result = new HashMap<String,Integer>();
			while(rs.next()){
				result.put(rs.getString(1), rs.getInt(2));
			}
			return result;
		}finally{
			super.release(c, ps, rs);
		}
	}

	/**
	 * Executes a statement whose parameters the caller has already bound and maps every row into a
	 * new list. Only the ResultSet is closed here, so the caller still owns the statement and may
	 * rebind and run it again, as _getComponentBySerialNumbers does.
	 */
	private DeviceComponentRecList convertComponents_17(PreparedStatement ps)
			throws Exception {
		DeviceComponentRecList result = new DeviceComponentRecList();
		ResultSet rs = null;
		
		try{
			rs = ps.executeQuery();
			while(rs.next()){
				DeviceComponentRec rec = new DeviceComponentRec();	
				setDeviceComponentRec_17(rs, rec);
				result.add(rec);
			}
		}finally{
			 if( rs != null)
				 rs.close();
		}
		
		return result;
	}

	/**
	 * Finds the first unused serial number with a given prefix and length.
	 * SerialNumberDBSequenceID supplies candidates in batches of 100. Each batch is sent as an SQL
	 * list to query 111, every serial the query returns is removed from the batch, and if any
	 * candidate is left the alphabetically smallest is returned. Otherwise the next batch is
	 * tried, until the generator runs dry or 500000 candidates (5000 full batches) have been
	 * checked, and then throwRecordNotFound is called.
	 */
	@Override
	public String getNextSerialNumber(String clientID, String startingWith, int length)
			throws Exception {
		
		final int BATCH = 100;
		final int MAX_NUMBER = 500000;//never try more than this many serials
		int total = 0;
		
		SerialNumberDBSequenceID pattern = new SerialNumberDBSequenceID();
		// startingWith must not be null because it is upper-cased. Candidates are compared in
		// upper case, so values from the database are also upper-cased before removal.
		pattern.setParams(startingWith.toUpperCase(), length);
		
		Collection<String> trySerialNumbersSet = pattern.getNextValues(BATCH);
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		ResultSet rs = null;
		try{
			while(trySerialNumbersSet.size() > 0){
				total += trySerialNumbersSet.size();
				
				String trySerialNumbers = DelimitedLineBuilder.asSQLParams(trySerialNumbersSet);
				String sql = getSQL().get111(trySerialNumbers);//numbers already in db
				ps = c.prepareStatement(sql);
				
				{
					boolean didRemove=false;
					rs =ps.executeQuery();
					while(rs.next()){
						String serialNumber = rs.getString(1);
						didRemove = trySerialNumbersSet.remove(serialNumber.toUpperCase());//these DO exist in db
						if (!didRemove){
							// Every serial the query returns should be one of the candidates just
							// sent. If a returned value is not in the batch, the query and the
							// generator disagree, and the method stops with an exception instead
							// of guessing.
							throw new Exception("Serial not found in data " + serialNumber);
						}
					}
					
					//if not all removed - then take the first one
						if ( trySerialNumbersSet.size() > 0){
							List<String> sortedValues = new ArrayList<String>();
							sortedValues.addAll(trySerialNumbersSet);
							
							// String order compares character by character, so among candidates of
							// differing length "B10" sorts before "B9". The result is the lowest
							// string, not the lowest number.
							Collections.sort(sortedValues);//still alpha sort!
							return sortedValues.get(0);
						}
				}
				
				// Closing the batch's ResultSet and statement before preparing the next batch
				// keeps only one statement open on the connection. The finally block releases
				// whatever is left from the last batch.
				rs.close();
				ps.close();
				if (total == MAX_NUMBER){
					break;
				}
				trySerialNumbersSet = pattern.getNextValues(BATCH);
			}
		}finally{
			super.release(c, ps, rs);
		}
		
		throwRecordNotFound("components","serial", startingWith);
		return null;
		
	}
	
	
	/**
	 * Inserts a component with query 71 and seventeen positional parameters. Owner, owner asset ID
	 * and operator pass through their attribute enum's convert before storage. The condition is
	 * stored as its enum ordinal, so reordering that enum would change the meaning of rows already
	 * stored. The last-scan reference is not set here; scanComponent or setComponentLatestScan
	 * sets it.
	 */
	@Override
	public void addComponent(String clientID, DeviceComponentRec rec) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			ps = c.prepareStatement(getSQL().get(71));
			ps.setString(1, clientID);
			ps.setString(2, rec.getAssetClassID());
			ps.setString(3, rec.componentType);
			ps.setString(4, rec.modelNumber);
			ps.setString(5, rec.serialNumber());
			ps.setString(6, rec.lotNumber);
			ps.setString(7, rec.photoURL);
			ps.setString(8, DeviceComponentRecAttributeEnum.owner.convert( rec.owner));
			ps.setString(9, DeviceComponentRecAttributeEnum.ownerassetid.convert( rec.ownerAssetID));
			ps.setInt(10, rec.purchaseValueCents);
			ps.setString(11, rec.comment);
			ps.setDouble(12, rec.lifeMeasure);
			ps.setInt(13, rec.condition.ordinal());
			ps.setString(14, DeviceComponentRecAttributeEnum.operator.convert( rec.operator));
			ps.setString(15, rec.key.toString());
			ps.setInt(16, rec.weightKg);
			ps.setString(17, rec.password.toString());
			
			ps.executeUpdate();
			return;
		}finally{
			super.release(c, ps, null);
		}
	}
	
	/**
	 * Updates the editable columns of the component named by clientID and serial number. Those two
	 * are bound last as the WHERE values, so neither can be changed here; changeSerialNumber
	 * handles serials. This statement does not write the comment or the life measure, which go
	 * through editComponentAttribute. Returns true when at least one row changed.
	 */
	@Override
	public boolean editComponent(String clientID, DeviceComponentRec rec) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			
			ps = c.prepareStatement(getSQL().get(91));
			ps.setString(1, rec.getAssetClassID());
			ps.setString(2, rec.componentType);
			ps.setString(3, rec.modelNumber);
			ps.setString(4, rec.lotNumber);
			ps.setString(5, rec.photoURL);
			
			//owner or assetid - must be reset
			ps.setString(6, DeviceComponentRecAttributeEnum.owner.convert( rec.owner));//can be null
			ps.setString(7, DeviceComponentRecAttributeEnum.ownerassetid.convert( rec.ownerAssetID));//can be null
			
			ps.setInt(8, rec.purchaseValueCents);
			ps.setInt(9, rec.condition.ordinal());
			ps.setString(10, DeviceComponentRecAttributeEnum.operator.convert( rec.operator));
			ps.setString(11, rec.key.toString());
			ps.setInt(12, rec.weightKg);
			ps.setString(13, rec.password.toString());
			 
			ps.setString(14, clientID);
			ps.setString(15, rec.serialNumber());
			
			return ps.executeUpdate() > 0;
		}finally{
			super.release(c, ps, null);
		}
	}
	
	
	
	

	/**
	 * Updates one column, whose name comes from attr.getDBKey() and is placed into the SQL by
	 * get129; the value, client ID and serial number are bound. Serial numbers, and attributes
	 * without a DB key, are rejected with false before any connection is opened.
	 */
	@Override
	public boolean editComponentAttribute(String clientID,
			String serialNumber, DeviceComponentRecAttributeEnum attr,
			Object newValue) throws Exception {
		
		//catch forbidden items at entry point
		if (attr == DeviceComponentRecAttributeEnum.serialnumber){
			return false;//serial number cannot be edited this way
		}
		
		String dbField = attr.getDBKey();
		if (dbField == null){
			return false;
		}
		
		
		String sql = getSQL().get129(dbField);//editComponentAttribute
		
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			ps = c.prepareStatement(sql);
			// The value is bound by its runtime type. A boxed long from setComponentLatestScan
			// goes through setLong, and a double from setComponentLifeMeasure through setDouble.
			// Any other object, such as a comment string, is turned into a string and passed
			// through attr.convert.
			if (newValue == null){
				ps.setString(1, null);
			}else if (newValue instanceof Long longValue){
				
				ps.setLong(1, longValue);
			}else if (newValue instanceof Integer intValue){
				ps.setInt(1, intValue);
			}else if (newValue instanceof Double doubleValue){
				ps.setDouble(1, doubleValue);
			}else{
				ps.setString(1, attr.convert(newValue.toString()));
			}
			
			//params fk + serialnumber
			ps.setString(2, clientID);
			ps.setString(3, serialNumber);
			
			int update = ps.executeUpdate();
			
			return update > 0;
		}finally{
			super.release(c, ps, null);
		}
	}
	
	
	@Override
	public boolean setComponentComment(String clientID,
			String serialNumber, String newComment) throws Exception {
		return this.editComponentAttribute(clientID, serialNumber, DeviceComponentRecAttributeEnum.comment, newComment);
	}
	
	@Override
	public boolean setComponentLifeMeasure(String clientID,
			String serialNumber, double newValue) throws Exception {
		return this.editComponentAttribute(clientID, serialNumber, DeviceComponentRecAttributeEnum.lifemeasure, newValue);
	}

	@Override
	public int setComponentLatestScan(String clientID,
			String serialNumber, long scanID) throws Exception {
		
		// The row count is collapsed to 1 or 0, so a match on several rows still reports 1.
		return this.editComponentAttribute(clientID, serialNumber, DeviceComponentRecAttributeEnum.refscanid, scanID) ? 1 : 0;
	}
	
	
	@Override
	public int deleteComponent(String clientID, String serialNumber) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			ps = c.prepareStatement(getSQL().get(72));
			ps.setString(1, clientID);
			ps.setString(2, serialNumber);
			
			return ps.executeUpdate();
		}finally{
			super.release(c, ps, null);
		}
	}

	/**
	 * Callers in this class treat a null result as an unknown serial number. When several rows
	 * match, only the first is kept.
	 */
	@Override
	public DeviceComponentRec getComponentBySerialNumber(String clientID,
			String serialNumber) throws Exception {
		
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			ps = c.prepareStatement(getSQL().get(73));
			
			ps.setString(1, clientID);
			ps.setString(2, serialNumber);
			
			DeviceComponentRecList result = convertComponents_17(ps);
			return result.getFirst();
		}finally{
			super.release(c, ps, null);
		}
	}
	

	/**
	 * Runs query 73 once per serial on one prepared statement, rebinding only the serial. The
	 * output is positional, so index i always matches serialNumbers[i]. For example, for ["A","B"]
	 * where only B exists, the result is [null, recB].
	 */
	private DeviceComponentRecList _getComponentBySerialNumbers(
			String clientID, List<String> serialNumbers) throws Exception {
		DeviceComponentRecList result = new DeviceComponentRecList();
		

		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			
			ps = c.prepareStatement(getSQL().get(73));
			
			ps.setString(1, clientID);

			for (String serialNumber : serialNumbers){

				ps.setString(2, serialNumber);
				
				DeviceComponentRecList components = this.convertComponents_17(ps);
				if (components.size() > 0){
					result.add(components.get(0));//should  be one only!!
				}else{	
					result.add(null);
				}
			}

		}finally{
			super.release(c, ps, null);
		}
		
		
		return result;
	}


	/**
	 * Any exception rolls back the whole transaction before being rethrown.
	 */
	@Override
	public int[] changeSerialNumber(String clientID, String fromSerial,
			String toSerial) throws Exception {
		// Renames the serial in the component, scan and attachment tables inside one transaction.
		// The returned array holds the number of rows changed by each update, in that order.
		final int total = 3;
		int[] result = new int[total];
		
		PooledConnection c = createConnInTransaction();
		try{
			PreparedStatement ps1 = null,
					ps2 =null,
					ps3 =null;
			try{
				//component
				ps1 = c.prepareStatement(  getSQL().get(103));//changeSerialNumberComponents
				try{
					ps1.setString(1, toSerial);
					ps1.setString(2, clientID);
					ps1.setString(3, fromSerial);
					result[0] = ps1.executeUpdate();
				}finally{
					// Each statement is closed in its own finally, so a failed update still frees
					// its statement before the rollback in the outer catch runs.
					ps1.close();
				}
			
				//scans
				ps2 = c.prepareStatement(  getSQL().get(104));//changeSerialNumberComponent_scans
				try{
					ps2.setString(1, toSerial);
					ps2.setString(2, clientID);
					ps2.setString(3, fromSerial);
					result[1] = ps2.executeUpdate();
				}finally{
					ps2.close();
				}
				
				//attachments
				ps3 = c.prepareStatement(  getSQL().get(105));//changeSerialNumberComponent_attachments
				try{
					ps3.setString(1, toSerial);
					ps3.setString(2, clientID);
					ps3.setString(3, fromSerial);
					result[2] = ps3.executeUpdate();
				}finally{
					ps3.close();
				}
			}catch(Exception ex){
				c.rollback();//tidy up
				throw ex;
			}
			
			
			// Commit runs only after all three updates succeed, so a partial rename is never
			// committed.
			c.commit();
		}finally{
			super.release(c, null, null);
		}
		
		return result;
	}
	

	/**
	 * Any exception rolls back the whole transaction before being rethrown.
	 */
	@Override
	public int[] mergeSerialNumber(String clientID, String fromSerial,
			String toSerial) throws Exception {
		// Moves the component and scan rows from fromSerial to toSerial with the same two queries
		// as changeSerialNumber, but leaves attachment rows untouched. The array holds the two
		// update counts.
		final int total = 2;
		int[] result = new int[total];
		
		PooledConnection c = createConnInTransaction();
		try{
			PreparedStatement ps1 = null,
					ps2 =null;
			try{
				//component
				ps1 = c.prepareStatement(  getSQL().get(103));//changeSerialNumberComponents
				try{
					ps1.setString(1, toSerial);
					ps1.setString(2, clientID);
					ps1.setString(3, fromSerial);
					result[0] = ps1.executeUpdate();
				}finally{
					ps1.close();
				}
			
				//scans
				ps2 = c.prepareStatement(  getSQL().get(104));//changeSerialNumberComponent_scans
				try{
					ps2.setString(1, toSerial);
					ps2.setString(2, clientID);
					ps2.setString(3, fromSerial);
					result[1] = ps2.executeUpdate();
				}finally{
					ps2.close();
				}
				
			}catch(Exception ex){
				c.rollback();//tidy up
				throw ex;
			}
			
			c.commit();
		}finally{
			super.release(c, null, null);
		}
		
		return result;
	}


	@Override
	public PsImportDeviceComponentScan startImportScans(String clientID, long userID) throws Exception{
		return new PsImportDeviceComponentScanImpl(this, clientID, userID);
	}
	
	/**
	 * Writes many scans on one transactional connection, opened in the constructor. Each store
	 * inserts a row, but nothing is committed until close, which commits and then returns the
	 * connection, so a caller must call close once after the last store. Scans stored this way do
	 * not update the component's last-scan reference.
	 */
	public static class PsImportDeviceComponentScanImpl implements PsImportDeviceComponentScan{

		private final String clientID;
		private final long userID;
		private final PsDeviceComponentsImpl owner;
		private final PooledConnection pc;
		
		public PsImportDeviceComponentScanImpl(PsDeviceComponentsImpl p, String clientID, long userID) throws Exception{
			this.owner = p;
			this.clientID = clientID;
			this.userID = userID;
			
			pc = owner.createConnInTransaction();
		}
		
		@Override
		public long store(DeviceComponentScan scan) throws Exception{
			return owner._doScanComponent(pc, clientID, scan);
		}
		
		/**
		 * Builds a scan from the parts and stamps it with the importer's userID, then inserts it
		 * through the other store method.
		 */
		@Override
		public long store(String serialNumber, LatLongCoordinateInTime coord,
				DeviceComponentScan.ScanTypeEnum scanTypeID, String scanValue, String text)
				throws Exception {
			
			DeviceComponentScan scan = new DeviceComponentScan();
			scan.serialNumber = serialNumber;
			
			scan.userID = userID;
			
			scan.setFrom(coord);
			scan.setScanTypeID(scanTypeID, scanValue);
			scan.setText(text);
			
			return store(scan);
		}

		@Override
		public void close() throws Exception {
			pc.commit();
			owner.release(pc, null, null);
		}
	}
	
	
	/**
	 * Inserts the scan and, when asked, points the component at it, with both steps on one
	 * transactional connection. Commit happens only after both, so a failure in the second step
	 * leaves neither committed. Returns the new scan ID taken from the sequence.
	 */
	@Override
	public long scanComponent(String clientID, DeviceComponentScan scan, boolean setAsComponentLastScan) throws Exception {

		int changedRecs =0;
		PooledConnection c = createConnInTransaction();
		try{
			//1. insert event
			 long newScanID = _doScanComponent(c, clientID, scan );
			
			//2. if req'd update component record to remember last scan
			if (setAsComponentLastScan){
				changedRecs = _doUpdateComponentWithLatestScan(c, clientID, scan.serialNumber, newScanID );
			}
			
			c.commit();
			
			return newScanID;
		}finally{
			super.release(c, null, null);
		}
	}
	
	/**
	 * Replaces the stored properties of one scan; the connection's setBlob turns them into a blob.
	 * Returns the update count.
	 */
	@Override
	public int updateScannedProperties(String clientID, long scanID, Properties props) throws Exception{
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			
			ps = c.prepareStatement( getSQL().get(106) );//updateScannedProperties
			
			c.setBlob(ps, 1, props);
			
			ps.setString(2, clientID);
			ps.setLong(3, scanID );
			return ps.executeUpdate();
		}finally{
			super.release(c, ps, null);
		}
	}

	
	@Override
	public int updateScannedPhoto(String clientID, long scanID,
			String serialNumber, String photoFieldname) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			 
			ps = c.prepareStatement( getSQL().get(108));
			ps.setString(1, serialNumber);
			ps.setString(2, photoFieldname);
			
			ps.setString(3, clientID);
			ps.setLong(4, scanID );
			
			return ps.executeUpdate();
		}finally{
			super.release(c, ps, null);
		}
	}

	
	/**
	 * A time of 0 means now, the same rule the insert in _doScanComponent uses.
	 */
	@Override
	public int updateScannedTime(String clientID, long scanID, long time)
			throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			ps = c.prepareStatement( getSQL().get(110));
			ps.setTimestamp(1, new Timestamp( time != 0 ? time : System.currentTimeMillis()));
			
			ps.setString(2, clientID);
			ps.setLong(3, scanID );
			
			return ps.executeUpdate();
		}finally{
			super.release(c, ps, null);
		}
	}

	
	/**
	 * Rewrites a stored scan using the same column order as the insert in _doScanComponent, except
	 * that client ID and scan ID move to the end as WHERE values. The counter i keeps all eleven
	 * positions in step, so adding a column means inserting one line in the right place.
	 */
	@Override
	public int updateComponentScan(String clientID,
			DeviceComponentScan scan) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			ps = c.prepareStatement( getSQL().get(134) );
			int i=1;
			
			ps.setString(i++, scan.serialNumber);
			
			ps.setTimestamp(i++, new Timestamp( scan.getTime() != 0 ? scan.getTime() : System.currentTimeMillis()));
			ps.setDouble(i++, scan.getCoordinate().getLongitude());
			ps.setDouble(i++, scan.getCoordinate().getLatitude());
			ps.setLong(i++, scan.userID);
			
			ps.setString(i++, scan.attachmentType );
			ps.setString(i++, scan.attachmentID );
			
			c.setBlob(ps, i++, scan.getProperties());
			ps.setString(i++, scanTypeColumn(scan));
			
			ps.setString(i++, clientID);
			ps.setLong(i++, scan.scanID);
			
			return ps.executeUpdate();
		}finally{
			super.release(c, ps, null);
		}
	}

	
	
	/**
	 * Reserves a new event ID from the seq_eventid sequence, inserts the scan with that ID and
	 * returns it. Only the statement is released here. The caller's connection is neither
	 * committed nor released, so the caller decides where the transaction ends.
	 */
	private long _doScanComponent(PooledConnection c, String clientID, DeviceComponentScan scan) throws Exception {
		long result = c.GEN_ID( STANDARD_SEQUENCE.seq_eventid.name(), 1 );
		
		PreparedStatement ps =null;
		try{
			ps = c.prepareStatement(getSQL().get(74));
			ps.setString(1, clientID);
			ps.setLong(2, result );
			ps.setString(3, scan.serialNumber);
			// A time of 0 is replaced by the current clock.
			ps.setTimestamp(4, new Timestamp( scan.getTime() != 0 ? scan.getTime() : System.currentTimeMillis()));
			// Longitude is bound before latitude, so the SQL must list its columns in that order.
			ps.setDouble(5, scan.getCoordinate().getLongitude());
			ps.setDouble(6, scan.getCoordinate().getLatitude());
			ps.setLong(7, scan.userID); //!! this maybe the scanner or the assigned recipient ..
			
			ps.setString(8, scan.attachmentType );
			ps.setString(9, scan.attachmentID );
			
			
			//props
			c.setBlob(ps, 10, scan.getProperties());
			
			//scan type
			ps.setString(11, scanTypeColumn(scan));//ENUM 
			
			ps.executeUpdate();
			return result;
		}finally{
			super.release(null, ps, null);
		}
	}
	

	/** A plain track scan is stored as NULL, the form the track queries (scantypeid IS NULL) select. */
	private static String scanTypeColumn(DeviceComponentScan scan) {
		// Any other scan type, or a track that carries an ID value, is stored in its toString
		// form.
		DeviceComponentScan.ScanTypeID type = scan.getScanTypeID();
		return type.type == DeviceComponentScan.ScanTypeEnum.track && type.IDValue == null ? null : type.toString();
	}

	/**
	 * Points the component's last-scan reference at scanID on the caller's connection and returns
	 * the update count.
	 */
	private int _doUpdateComponentWithLatestScan(PooledConnection c, String clientID, String serialNumber, long scanID) throws Exception {
		PreparedStatement ps =null;
		try{
			
			ps = c.prepareStatement( getSQL().get(94) );
			ps.setLong( 1, scanID);
			ps.setString(2, clientID);
			ps.setString(3, serialNumber);
			
			
			return ps.executeUpdate();
			
		}finally{
			super.release(null, ps, null);
		}
	}



	/**
	 * Returns null when no row matches the client and scan ID; otherwise scanSearch maps the first
	 * row.
	 */
	@Override
	public DeviceComponentScan getComponentScan(String clientID, long scanID)
			throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = c.prepareStatement(getSQL().get(92));//getComponentScan
			
			ps.setString(1, clientID);
			ps.setLong(2, scanID);
			
			
			rs = ps.executeQuery();
			
			if (!rs.next()){
				return null;
			}
			
			return  scanSearch.toDeviceComponentScan(rs);
			
		}finally{
			super.release(c, ps, rs);
		}
	}
	
	
	
	
	/**
	 * Fills each record's lastScan in place. With a client ID, query 92 takes the client ID as
	 * parameter 1 and the scan ID as parameter 2. Without one, query 122 takes the scan ID as
	 * parameter 1, which is why scan_param is chosen together with the query. Records with scanID
	 * 0 or less are skipped, and a record whose scan row is missing keeps only its scanID.
	 */
	@Override
	public void assignComponentScans(String clientID,
			Collection<DeviceComponentRec> components) throws Exception {
		
			PooledConnection c = createConn();
			PreparedStatement ps = null;
			ResultSet rs = null;
			try{
				int scan_param = -1;
				
				if (clientID!= null){
					ps = c.prepareStatement(getSQL().get(92));//getComponentScan
					ps.setString(1, clientID);
					
					scan_param = 2;
				}else{
					ps = c.prepareStatement(getSQL().get(122));//getComponentScanWithoutClientID
					
					scan_param = 1;
				}
					
					for (DeviceComponentRec rec : components){
						if (rec.lastScan.scanID > 0 ){
							ps.setLong(scan_param, rec.lastScan.scanID );
							
							rs = ps.executeQuery();
							try{
							if (rs.next()){
								scanSearch.assignDeviceComponentScan(rs, rec.lastScan);
							}
							}finally{
							// Each ResultSet is closed before the next execution, so the rs handed
							// to the final release is already closed.
							rs.close();
							}
							
							
						}
						
					}
			}finally{
				super.release(c, ps, rs);
			}
	}

	@Override
	public int deleteComponentScans(String clientID, String serialNumber)
			throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			
			ps = c.prepareStatement(getSQL().get(76));//deleteAllComponentScans
			ps.setString(1, clientID);
			ps.setString(2, serialNumber);
			
			return ps.executeUpdate();
		}finally{
			super.release(c, ps, null);
		}
	}


	/**
	 * Serves the ByWithCurrentScan search key, binding the client ID and the scan ID to query 117.
	 */
	private DeviceComponentRecList getComponentsWithCurrentScan(String clientID,
			long scanID) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			
			String sql = getSQL().get(117);//getComponentsWithCurrentScan
			
			
			ps = c.prepareStatement(sql);
			
			ps.setString(1, clientID);
			ps.setLong(2, scanID);
			
			return convertComponents_17(ps);
		}finally{
			super.release(c, ps, null);
		}
	}


	@Override
	public int deleteComponentScan(String clientID, long scanID)
			throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			ps = c.prepareStatement(getSQL().get(114));//deleteComponentScan
			ps.setString(1, clientID);
			ps.setLong(2, scanID);
			
			return ps.executeUpdate();
		}finally{
			super.release(c, ps, null);
		}
	}

	
	
	/**
	 * Null owner values are skipped, so the list can be shorter than the number of rows returned.
	 */
	@Override
	public List<String> getAllComponentOwnerIDs(String clientID) throws Exception {
		ArrayList<String> result = new ArrayList<String>();
		
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		ResultSet rs = null;
		try{
			ps = c.prepareStatement(getSQL().get(75));//getAllComponentsOwnerIDs
			
			ps.setString(1, clientID);
			
			rs = ps.executeQuery();
			while(rs.next()){
				String owner = rs.getString(1);
				if (owner != null){
					result.add(owner);
				}
			}
			
			return result;
		}finally{
				super.release(c, ps, rs);
		}
	}




	
	/**
	 * Binds client ID, serial number and the scan type string, then maps only the first row, or
	 * returns null when there is none.
	 */
	@Override
	public DeviceComponentScan getMostRecentComponentPhoto(String clientID,
			String serialNumber, String scanTypeID) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = c.prepareStatement(getSQL().get(109));//selectLatestComponentScanWithPhoto
			int i =  1;
			
			ps.setString(i++, clientID);
			ps.setString(i++, serialNumber);
			ps.setString(i++, scanTypeID);
			
			rs = ps.executeQuery();
			
			if (!rs.next()){
				return null;
			}
			
			return  scanSearch.toDeviceComponentScan(rs);
			
		}finally{
			super.release(c, ps, rs);
		}
	}

	/**
	 * Uses two lookups on separate connections: first the component record for its last-scan ID,
	 * then the scan itself. Returns null for an unknown serial, for a scan ID of 0 or less, or
	 * when the referenced scan row is gone.
	 */
	@Override
	public DeviceComponentScan getLatestComponentScan(String clientID,
			String serialNumber) throws Exception {
		DeviceComponentRec rec = getComponentBySerialNumber(clientID, serialNumber);
		if (rec == null){
			return null;
		}
		if (rec.lastScan.scanID <= 0){
			return null;
		}
		return getComponentScan(clientID, rec.lastScan.scanID);
	}

	
	
/**
 * Serves the ByAttachedTo search key, binding the client ID and atSerialNumber to query 93.
 */
private DeviceComponentRecList getComponentsAttachedTo(String clientID,	String atSerialNumber) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps =null;
		try{
			
			String sql = getSQL().get(93);//getComponentsAttachedTo
			
			
			ps = c.prepareStatement(sql);
			
			ps.setString(1, clientID);
			ps.setString(2, atSerialNumber);
			
			return convertComponents_17(ps);
		}finally{
			super.release(c, ps, null);
		}
	}


	/**
	 * Created along with this object and bound to it. getComponentScan,
	 * getMostRecentComponentPhoto and assignComponentScans use it to map scan rows, and
	 * getScanSearch hands out this same instance.
	 */
	private final PsDeviceComponentScanSearchImpl scanSearch 
			= new PsDeviceComponentScanSearchImpl(this);



	@Override
	public PsDeviceComponentScanSearch getScanSearch(){
		return scanSearch;
	}


	

	
}
