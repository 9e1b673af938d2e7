/*
 * A list of component records whose filters build new lists and leave this one unchanged, plus
 * asset class summaries. The owner, condition and class-removal filters sort their results with
 * SortByAssetClassID, while getAssetClassID keeps list order.
 */
package com.wellalin.pollingsystem.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DeviceComponentRecList extends ArrayList<DeviceComponentRec> {
  private static final long serialVersionUID = 1L;
  /**
   * Copies the references from recs in their iteration order.
   */
  public static DeviceComponentRecList createFrom(Collection<DeviceComponentRec> recs){
    DeviceComponentRecList result = new DeviceComponentRecList();
    result.addAll(recs);
    return result;
  }
  /**
   * @return list of unique ids
   */
  public List<String> getAssetClassIDs(){
    // The set collapses duplicate class ids before the result is sorted ascending.
    HashSet<String> ids = new HashSet<String>();
    for(DeviceComponentRec rec : this){
      ids.add(rec.getAssetClassID());
    }
    ArrayList<String> result = new ArrayList<String>();
    result.addAll(ids);
    Collections.sort(result);
    return result;  
  }
  
  public DeviceComponentRec getSerial(String serial){
    for(DeviceComponentRec rec : this){
      // Case-insensitive; the first match wins and null means no record has that serial.
      if (rec.serialNumber().equalsIgnoreCase(serial)) return rec;
    }
    return null;
  }
  
  public DeviceComponentRecList getOwner(String ownerID){
    DeviceComponentRecList result = new DeviceComponentRecList();
    for(DeviceComponentRec c : this){
      // Records with a null owner never match; ownerID itself must not be null.
      if (ownerID.equalsIgnoreCase(c.owner)){
        result.add(c);
      }
    }
    Collections.sort(result,new SortByAssetClassID());
    return result; 
  }
  
  public DeviceComponentRecList getConditionNotOK(){
    DeviceComponentRecList result = new DeviceComponentRecList();
    for(DeviceComponentRec c : this){
      // Everything except working and unknown counts, so suspect, faulty, inrepair and the
      // unselectable states all land here.
      if (c.condition != DeviceComponentCondition.working && c.condition != DeviceComponentCondition.unknown){
        result.add(c);
      }
    }
    Collections.sort(result,new SortByAssetClassID());
    return result; 
  }
  

  /**
   * Returns null on an empty list instead of throwing.
   */
  @Override
  public DeviceComponentRec getFirst(){
    return (size()>0)?get(0):null;
  }
  
  public DeviceComponentRecList removeAssetClassID(String assetClassID){
    DeviceComponentRecList result = new DeviceComponentRecList();
    for(DeviceComponentRec rec : this){
      // The argument is lower-cased before comparing, so "Pump" removes stored "pump"; a null
      // argument matches nothing and keeps every record.
      if (!rec.getAssetClassEquals(assetClassID)) result.add(rec);
    }
    Collections.sort(result,new SortByAssetClassID());
    return result;
  }
  public DeviceComponentRecList getAssetClassID(String assetClassID){
    DeviceComponentRecList result = new DeviceComponentRecList();
    for(DeviceComponentRec rC : this){
      if (rC.getAssetClassEquals(assetClassID)){
        result.add(rC);
      }
    }
    return result;
  }

  public Map<String, Integer> convertToCounts() {
    HashMap<String, Integer> result = new HashMap<String, Integer>();
    for(DeviceComponentRec rec : this){
      // Counts records per class id, e.g. pump, pump, valve gives {pump=2, valve=1}; records with
      // a null id are counted under the null key.
      Integer currentValue = result.get(rec.getAssetClassID());
      if (currentValue == null){
        currentValue = 1;
      }else{
        currentValue++;
      }
      result.put(rec.getAssetClassID(), currentValue);
    }
    return result;
  }
}
