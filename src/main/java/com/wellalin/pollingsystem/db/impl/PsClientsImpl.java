/*
 * Loads and stores polling-service records, mapping seven columns into TPSClientService objects
 * through setRec. Every read also stores the client's project id in an in-memory map. getProjectID
 * answers from that map without a query, so it returns null for a client not yet read by this
 * instance. Each method takes its own pooled connection and releases it in a finally block.
 */
package com.wellalin.pollingsystem.db.impl;

import com.wellalin.pollingsystem.db.PsClients;
import com.wellalin.pollingsystem.db.PsPollingFactory;
import com.wellalin.pollingsystem.db.TPSClientService;
import com.vaultagemedia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PsClientsImpl extends PsPollingDBImpl implements PsClients {
	
	
	/**
	 * Filled only as a side effect of setRec. Entries are overwritten on each re-read and never
	 * removed here.
	 */
	private final Map<String, Long> ClientID_ProjectID = 
			new HashMap<String, Long>();
	
	
	public PsClientsImpl(PsPollingFactory ps) {
		super(ps);
	}
	
	
	private void setRec(ResultSet rs, TPSClientService result) 
			throws Exception {
		
		result.client_id = rs.getString(1);
		result.gcProjectID = rs.getLong(2);
		result.EMU.rtInstationPort = rs.getInt(3);
		result.regionCode = rs.getString(4);
		result.tsServerURL = rs.getString(5);
		result.tsInstanceID = rs.getString(6);
		result.setStatus( rs.getInt(7) ); //status
		
		this.ClientID_ProjectID.put(result.client_id, result.gcProjectID);
	}

	
	
	@Override
	public List<TPSClientService> getAllClientServices(boolean includeInactive)
			throws Exception {
		
		ArrayList<TPSClientService> result=
				new ArrayList<TPSClientService>();
		
		PooledConnection c = createConn();
		PreparedStatement ps=null; ResultSet rs=null;
		
		try {
			
			// The active filter is appended as raw text, so query 63 must end where a WHERE clause
			// can follow.
			String sql=super.getSQL().get(63);
			if (!includeInactive) { //only get active ones
				sql+=" WHERE tpsstatus = 1";
			}
				
			ps = c.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				TPSClientService svc = new TPSClientService(null);
				setRec(rs, svc);
				result.add(svc);
			}
			
		} finally {
			super.release(c, ps, rs);
		}
		
		return result;
	}


	
	@Override
	public Long getProjectID(String client_id) {
		return ClientID_ProjectID.get(client_id);
	}

	
	@Override
	public TPSClientService getFromProjectID(long gcProjectID)
			throws Exception {
		
		PooledConnection c = createConn();
		PreparedStatement ps=null; ResultSet rs=null;
		
		try {
			
			ps = c.prepareStatement(getSQL().get(60));
			ps.setLong(1, gcProjectID);
			
			rs = ps.executeQuery();
			if (rs.next()) {
				TPSClientService result = new TPSClientService(null);
				setRec(rs, result);
				return result;
			}
			
			// Called inside the try, so release still runs. The null return follows only if this
			// call returns normally.
			throwRecordNotFound("polling_services", "gcprojectid", gcProjectID);
			
			return null;
		} finally {
			super.release(c, ps, rs);
		}
	}
	
	
	@Override
	public TPSClientService getFromClientID(String clientID) 
			throws Exception {
		
		PooledConnection c = createConn();
		PreparedStatement ps=null; ResultSet rs=null;
		
		try {
			
			ps = c.prepareStatement(getSQL().get(64));
			ps.setString(1, clientID);
			
			rs = ps.executeQuery();
			if (rs.next()) {
				TPSClientService result = new TPSClientService(null);
				setRec(rs, result);
				return result;
			}
			
			throwRecordNotFound("polling_services", "clientid", clientID);
			
			return null;
		} finally {
			super.release(c, ps, rs);
		}
	}

	
	/**
	 * Binds six values; status, which setRec reads as column 7, is not among them.
	 */
	@Override
	public void addClientService(TPSClientService svc) throws Exception {
		
		PooledConnection c = createConn();
		PreparedStatement ps=null; 
		
		try {
			
			ps = c.prepareStatement(getSQL().get(61));
			
			ps.setString(1, svc.client_id);
			ps.setLong(2, svc.gcProjectID);
			ps.setInt(3, svc.EMU.rtInstationPort);
			ps.setString(4, svc.regionCode);
			ps.setString(5, svc.tsServerURL);
			ps.setString(6, svc.tsInstanceID);
			
			ps.executeUpdate();
			
		} finally {
			super.release(c, ps, null);
		}
	}


	/**
	 * Matches on client id, bound last, and returns true if at least one row was affected. Neither
	 * the client id nor the status is changed.
	 */
	@Override
	public boolean updateClientService(TPSClientService svc)
			throws Exception {
		
		PooledConnection c = createConn();
		PreparedStatement ps=null; 

		try {
			
			ps = c.prepareStatement(getSQL().get(62));
			ps.setLong(1, svc.gcProjectID);
			ps.setInt(2, svc.EMU.rtInstationPort);
			ps.setString(3, svc.regionCode);
			ps.setString(4, svc.tsServerURL);
			ps.setString(5, svc.tsInstanceID);
			
			ps.setString(6, svc.client_id);
			return ps.executeUpdate() > 0;
			
		} finally {
			super.release(c, ps, null);
		}
	}

	
}
