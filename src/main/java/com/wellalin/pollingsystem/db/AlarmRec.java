/*
 * Holds one alarm raised against a logger: its record key, alarm type, logger and device ids,
 * first and latest times, repetition count and a snooze deadline. setTime or setCreatedAndLastTime
 * fills both times, and getTime reports the creation time for TimedObject.
 */
package com.wellalin.pollingsystem.db;

import geocounts.traffic.formats.TimedObject;

public class AlarmRec extends TPSDataRecord implements TimedObject{
  private static final long serialVersionUID = 1L;
  private long recID;
  private long createdTime;
  public long getCreatedTime(){
    return createdTime;
  }
  public void setTime(long created,long last){
    this.createdTime = created;
    this.lastTime = last;
  }
  public void setCreatedAndLastTime(long value){
    setTime(value, value);
  }
  private long lastTime;
  public long getLastTime(){
    return lastTime;
  }
  public int repetition=1;
  public long logger_id;
  public String device_id;
  public int pg_id;
  public int alarmTypeID;
  
  public String ownercasenum;
  public String details;
  public long snoozeUntil;
  /**
   * Snoozed only while the clock is strictly before snoozeUntil, so the default of 0 never counts
   * as snoozed.
   */
  public boolean isSnoozed(){
    return System.currentTimeMillis()<snoozeUntil;
  }
  public AlarmRec(){
  }
  public AlarmRec(String client_id,int recid,int alarmTypeID,long logger_id){
    super.client_id = client_id;
    setID(recid);
    this.alarmTypeID = alarmTypeID;
    this.logger_id = logger_id;
  }
  public void setID(long id) {
    recID=id ;
  }
  @Override
  public long getPrimaryKey() {
    return recID;
  }
  /**
   * Joins logger and alarm type, e.g. logger 42 with type 1 gives "42:1", so alarms of one type on
   * one logger share this key.
   */
  public String getUniqueyKey(){
    return logger_id+":"+alarmTypeID;    
  }
  public long getTime() {
    return createdTime;
  }
  public long getTimeSinceStarted() {
    return System.currentTimeMillis()-createdTime;
  }
}
