/*
 * Declares the client-scoped persistence operations for device components and their scans. These
 * cover listing and counting components, reading one by serial number, and adding, editing and
 * deleting components. They also cover renumbering or merging serial numbers, and recording,
 * updating, fetching and deleting scans. Every method except getScanSearch takes the client ID as
 * its first argument, and PsPollingFactory builds the implementation in init and exposes it as
 * psComponents.
 */
package com.wellalin.pollingsystem.db;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface PsDeviceComponents
{
	/**
	 * This list overload takes only a client and a newSearch flag; the lookup of one record by a
	 * given serial number is the overload that takes a String instead.
	 */
	public DeviceComponentRecList getComponentBySerialNumber(String clientID,boolean newSearch) throws Exception;
	/**
	 * The enum key selects which attribute val is searched on, and max and newSearch are passed to
	 * the implementation along with it.
	 */
	public DeviceComponentRecList getComponentsBy(String clientID,DeviceComponentRecSearchKey key,String val,int max,boolean newSearch) throws Exception;
	public DeviceComponentRecList getAllComponents(String clientID,boolean start) throws Exception;
	public DeviceComponentRecList getComponentsByAssetClasses(String clientID,String[] classIDs,boolean start) throws Exception;
	public DeviceComponentRec getComponentBySerialNumber(String clientID,String serialNumber) throws Exception;
	public int[] changeSerialNumber(String clientID,String oldSerialNumber,String newSerialNumber) throws Exception;
	public int[] mergeSerialNumber(String clientID,String fromSerialNumber,String toSerialNumber) throws Exception;
	public Map<String,Integer> getComponentCountByAssetClass(String clientID) throws Exception;
	public Map<String,Integer> getComponentCountByOwner(String clientID) throws Exception;

	public String getNextSerialNumber(String clientID,String prefix,int minStartingNum) throws Exception;
	public void addComponent(String clientID,DeviceComponentRec component) throws Exception;
	public int deleteComponent(String clientID,String serialNumber) throws Exception;
	public boolean editComponent(String clientID,DeviceComponentRec component) throws Exception;
	public boolean editComponentAttribute(String clientID,String serialNumber,DeviceComponentRecAttributeEnum attr,Object value) throws Exception;
	public boolean setComponentComment(String clientID,String serialNumber,String comment) throws Exception;
	public boolean setComponentLifeMeasure(String clientID,String serialNumber,double value) throws Exception;
	public int setComponentLatestScan(String clientID,String serialNumber,long scanID) throws Exception;
	/**
	 * The returned importer is AutoCloseable, so callers should open it in try-with-resources or
	 * close it once all scans are stored.
	 */
	public PsImportDeviceComponentScan startImportScans(String clientID,long userID) throws Exception;
	public long scanComponent(String clientID,DeviceComponentScan scan,boolean assignToComponent) throws Exception;
	public int updateScannedProperties(String clientID,long scanID,Properties props) throws Exception;
	public int updateScannedPhoto(String clientID,long scanID,String path,String datename) throws Exception;
	public int updateScannedTime(String clientID,long scanID,long time) throws Exception;
	public int updateComponentScan(String clientID,DeviceComponentScan scan) throws Exception;
	public DeviceComponentScan getComponentScan(String clientID,long scanID) throws Exception;
	public int deleteComponentScans(String clientID,String serialNumber) throws Exception;
	public int deleteComponentScan(String clientID,long scanID) throws Exception;
	public DeviceComponentScan getMostRecentComponentPhoto(String clientID,String serialNumber,String contains) throws Exception;
	public DeviceComponentScan getLatestComponentScan(String clientID,String serialNumber) throws Exception;
	public List<String> getAllComponentOwnerIDs(String clientID) throws Exception;
	public void assignComponentScans(String clientID,Collection<DeviceComponentRec> probes) throws Exception;
	/**
	 * Unlike the other methods, this takes no client ID; PsPollingFactory.psComponentScanSearch
	 * forwards here.
	 */
	public PsDeviceComponentScanSearch getScanSearch();
}
