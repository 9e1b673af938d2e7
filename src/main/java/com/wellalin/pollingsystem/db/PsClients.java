/*
 * Declares lookup and upkeep of client services by project ID or client ID; getProjectID is the
 * only method here that declares no checked exception.
 */
package com.wellalin.pollingsystem.db;

import java.util.List;

public interface PsClients {
	
	public List<TPSClientService> getAllClientServices(
			boolean includeInactive) throws Exception;

	public TPSClientService getFromProjectID(long projectID) throws Exception;

	public Long getProjectID(String clientID);

	public TPSClientService getFromClientID(String clientID) throws Exception;

	public void addClientService(TPSClientService rec) throws Exception;

	public boolean updateClientService(TPSClientService rec) throws Exception;

}
