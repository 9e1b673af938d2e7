/*
 * Holds one tracked component: descriptive fields, key and password holders, repair dates and the
 * last scan, which also carries the serial number. Asset class ids are lower-cased when set, and
 * comparisons lower-case only the other side.
 */
package com.wellalin.pollingsystem.db;

public class DeviceComponentRec {
  public static class RepairDetails{
    public long placedAt;
    public long dueBy;
    public long neededBy;
  }
  public String clientID;
  public final DeviceComponentScan lastScan = new DeviceComponentScan();
  
  public final RepairDetails inrepairInfo = new RepairDetails();
  
  public boolean getAssetClassEquals(String otherID){
    if (assetClassID!=null && otherID != null){
      // False when either side is null; e.g. stored "pump" matches "PUMP".
      return assetClassID.equals(otherID.toLowerCase());
    }
    return false;
  }  
  // vars set in DeviceComponentRecAttributeEnum ////////////////////
  public String componentType;
  public String modelNumber;
  public String lotNumber;
  public String owner;
  public String ownerAssetID;
  public String operator;
  public String photoURL;
  public int purchaseValueCents;
  public int weightKg;
  private String assetClassID;
  public String getAssetClassID(){
    return assetClassID;
  }
  public void setAssetClassID(String value){
    // A null value throws NullPointerException here, since it is lower-cased without a check.
    assetClassID = value.toLowerCase();
  }
  public String serialNumber(){
    return lastScan.serialNumber;
  }
  /**
   * Writes into lastScan, so the serial number lives with the scan data rather than on this
   * record.
   */
  public String setSerialNumber(String value){
    lastScan.serialNumber = value;
    return value;
  }
  public final DeviceKeys key = new DeviceKeys();
  public final DeviceKeys password = new DeviceKeys();
  public String comment;
  public double lifeMeasure;
  /**
   * Any index outside the values array, negative included, falls back to unknown; e.g. 2 gives
   * suspect.
   */
  public void setCondition(int index){
    try{
      condition = DeviceComponentCondition.values()[index];
    }catch(Exception ex){
      condition = DeviceComponentCondition.unknown;
    }
  }
  /**
   * New records start as working, not unknown.
   */
  public DeviceComponentCondition condition = DeviceComponentCondition.working; 
  ///////////////////////////////////////////////////////////////
  @Override
  public String toString(){
    return serialNumber() + " [" +assetClassID+"]";
  }
}
