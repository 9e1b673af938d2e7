/*
 * Lists the alarm kinds with display text; getCode returns the ordinal, so reordering or inserting
 * constants changes every code.
 */
package com.wellalin.pollingsystem.db;

public enum AlarmTypeEnum {
  none("None"),
  cannotconnect("Polling cannot connect"),
  nocontact("No real time relay contact"),
  audit("This device is being audited"),
  repair("This device needs repair"),
  schedmaint("Scheduled maintenance");
  private String description;
  AlarmTypeEnum(String text){
    description = text;
  }
  public int getCode(){
    return ordinal();
  }
  public String getDescription(){
    return description;
  }
}
