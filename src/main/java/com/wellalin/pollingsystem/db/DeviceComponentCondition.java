/*
 * Grades a component's state: canUse is true only for unknown and working, and canSelect is false
 * only for stolen, retired and notprovided.
 */
package com.wellalin.pollingsystem.db;

public enum DeviceComponentCondition{
  unknown(true),
  working(true),
  suspect(false),
  faulty(false),
  inrepair(false),
  misplaced(false),
  stolen(false,false),
  retired(false,false),  
  notprovided(false,false);
  
  private final boolean canUse;
  public final boolean canSelect;
  DeviceComponentCondition(boolean cU){
    this(cU,true);
  }
  DeviceComponentCondition(boolean cU, boolean cS){
    canUse = cU;
    canSelect = cS;
  }
  public boolean canUse(){
    return canUse;
  }
}
