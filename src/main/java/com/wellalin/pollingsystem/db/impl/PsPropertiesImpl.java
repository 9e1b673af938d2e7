/*
 * Keeps per-client key/value properties in the database. Reads return one client's map, push every
 * client's entries into a SystemPropertiesConfig, or fetch special entries under the sys client
 * such as the schema version. Updating one or many keys first reads the client's current map on
 * its own connection and merges in the change. Then, in one transaction, it deletes all of the
 * client's rows and inserts the merged set, committing only if every insert succeeds.
 */
package com.wellalin.pollingsystem.db.impl;

import com.wellalin.pollingsystem.SystemPropertiesConfig;
import com.wellalin.pollingsystem.db.PsPollingFactory;
import com.wellalin.pollingsystem.db.PsProperties;
import com.vaultagemedia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class PsPropertiesImpl extends PsPollingDBImpl implements PsProperties {

	public final static String SYSCLIENT = "sys";
	public final static String IN_QUICKPOLLMEMODE = "realtime";
	private final static String DB_VERSION = "dbversion";
	
	public PsPropertiesImpl(PsPollingFactory ps){
		super(ps);
	}
	
	/**
	 * Reads the dbversion entry of the sys client; a missing row, text that is not an integer, or
	 * any database error each yield 1.
	 */
	@Override
	public int getDBVersion() throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = c.prepareStatement(super.getSQL().get(40));
			ps.setString(1, SYSCLIENT);
			ps.setString(2, DB_VERSION);
			rs = ps.executeQuery();
			if (rs.next()) return Integer.parseInt(rs.getString(1));
			return 1;
		} catch(Exception e){ return 1;
		} finally {
			super.release(c, ps, rs);
		}
	}
	
	/**
	 * Maps column 1 to column 2 for each matching row; a later row with the same column 1 value
	 * replaces the earlier one.
	 */
	public HashMap<String, String> getActiveQuickPollGroups() throws Exception {
		HashMap<String, String> result = new HashMap<String, String>();
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = c.prepareStatement(super.getSQL().get(47));
			// This key text is used as written.
			ps.setString(1, "realtimegoup");
			rs = ps.executeQuery();
			while(rs.next()){
				result.put(rs.getString(1), rs.getString(2));
			}
		} finally {
			super.release(c, ps, rs);
		}
		return result;
	}
	
	/**
	 * Runs on the caller's connection and releases only its own statement, so the delete stays
	 * inside the caller's open transaction.
	 */
	private void deleteProps(PooledConnection c, String clientID) throws Exception {
		PreparedStatement ps = null;
	    try{
	        ps = c.prepareCall(super.getSQL().get(42));
	        ps.setString(1, clientID);
	        ps.execute();
	    } finally {
	    	super.release(null, ps, null);
	    }
	}
	
	/**
	 * Reads the stored props, lets newProps override them, then deletes all rows of the client and
	 * inserts the merged set, in one transaction: if an insert throws, nothing is changed and the
	 * error is rethrown.
	 */
	public void updateProps(String clientID, HashMap<String, String> newProps) throws Exception {
		HashMap<String, String> props = getProperties(clientID);
		props.putAll(newProps);
		PooledConnection c = createConnInTransaction();
		PreparedStatement ps = null;
		try{
			deleteProps(c, clientID);
		    ps = c.prepareCall(super.getSQL().get(43));
		    for (Map.Entry<String, String> e : props.entrySet()){
		    	insertProperty(ps, clientID, e.getKey(), e.getValue());
		    }
		    c.commit();
		} catch(Exception ex){
			c.rollback();
			throw ex;
		} finally {
			super.release(c, ps, null);
		}
	}
	
	/**
	 * Does the same read, merge and rewrite as updateProps for one key, replacing any stored value
	 * for that key.
	 */
	@Override
	public void updateProp(String clientID, String key, String value) throws Exception {
		HashMap<String, String> props = getProperties(clientID);
		props.put(key, value);
		PooledConnection c = createConnInTransaction();
		PreparedStatement ps = null;
		try{
			deleteProps(c, clientID);
		    ps = c.prepareCall(super.getSQL().get(43));
		    for (Map.Entry<String, String> e : props.entrySet()){
		    	insertProperty(ps, clientID, e.getKey(), e.getValue());
		    }
		    c.commit();
		} catch(Exception ex){
			c.rollback();
			throw ex;
		} finally {
			super.release(c, ps, null);
		}
	}

	/**
	 * Binds client, key and value in that order and executes at once, which lets one prepared
	 * statement serve every row.
	 */
	private void insertProperty(PreparedStatement ps, String clientID, String key, String value) throws Exception {
        ps.setString(1, clientID);
        ps.setString(2, key);
        ps.setString(3, value);
        ps.execute();
	}
	
	/**
	 * Deletes a single key of one client on an auto-commit connection, without the rewrite used by
	 * updates.
	 */
	@Override
	public void removeProp(String clientID, String key) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		try{
		    ps = c.prepareCall(super.getSQL().get(46));
		    ps.setString(1, clientID);
		    ps.setString(2, key);
		    ps.execute();
		} finally {
			super.release(c, ps, null);
		}
	}

	/**
	 * Adds every stored row to result, creating a client's config the first time that client ID
	 * appears.
	 */
	@Override
	public void getAllProps(SystemPropertiesConfig result) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = c.prepareStatement(super.getSQL().get(44));
			rs = ps.executeQuery();
			while(rs.next()){
				String clientID = rs.getString(1);
				String key = rs.getString(2);
				String value = rs.getString(3);
				SystemPropertiesConfig.SystemPropertiesClientConfigEntries clientConfig = result.getClientConfig(clientID);
				if(clientConfig == null){
					clientConfig = result.newClientConfig(clientID);
				}
				clientConfig.setConfig(key, value);
			}
		}finally {
			super.release(c, ps, rs);
		}
	}
	
	/**
	 * Returns an empty map when the client has no rows.
	 */
	private HashMap<String, String> getProperties(String client) throws Exception {
		PooledConnection c = createConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		HashMap<String, String> result = new HashMap<String, String>();
		try{
		    ps = c.prepareStatement(super.getSQL().get(41));
		    ps.setString(1, client);
			rs = ps.executeQuery();
			while(rs.next()){
				String key = rs.getString(1);
				String value = rs.getString(2);
				result.put(key, value);
			}
		} finally {
			super.release(c, ps, rs);
		}
		return result;
	}
	
}
