package com.wellalin.wimshot;

import com.wellalin.traffic.common.Vehicle;

import java.awt.Image;

/**
 * Each lane has a ring of five reusable event slots. store and pull are synchronized so they may
 * run on different threads.
 */
class WaitingEvents {
  private int             cacheSize = 5;
  private int[]           entryIndex;
  public VehicleImageEvent[][] events;

  public WaitingEvents(int _lanes) {
    entryIndex = new int[_lanes];
    events     = new VehicleImageEvent[_lanes][cacheSize];

    for (int laneId=0; laneId<_lanes; laneId++) {
      for (int e=0; e<cacheSize; e++) {
        events[laneId][e] = new VehicleImageEvent();
      }
    }
  }

  private void incrementEntryIndex(int _laneId) {
    entryIndex[_laneId]++;
    if (entryIndex[_laneId] >= cacheSize) entryIndex[_laneId] = 0;
  }
  
  
  /**
   * Fills the next free slot of the vehicle's lane, so getLane() must be below the lane count.
   * When all five slots are occupied, the search ends where it began and that slot is overwritten.
   * The slot gets a fresh event, so its trap id is this vehicle's own.
   */
  public synchronized void store(String _stationId, Vehicle _veh, int _trapId, Image _img[]) {
    int laneId      = _veh.getLane();
    int startIndex  = entryIndex[laneId];
    
    while (events[laneId][entryIndex[laneId]].occupied) {
      incrementEntryIndex(laneId);
      if (startIndex == entryIndex[laneId]) break;
    }

    int ei = entryIndex[laneId];
    events[laneId][ei] = new VehicleImageEvent();
    events[laneId][ei].occupied  = true;
    events[laneId][ei].stationId = _stationId;
    events[laneId][ei].vehicle   = _veh;
    events[laneId][ei].setAWTImages(_img);
    events[laneId][ei].addViolation(_trapId, null);
    
    incrementEntryIndex(laneId);
  }
  
  /**
   * Returns the first occupied slot, lowest lane first, and marks it free. The object stays in the
   * cache and a later store reuses it. Returns null when nothing waits.
   */
  public synchronized VehicleImageEvent pull() {
    for (int laneId=0; laneId<entryIndex.length; laneId++) {
      for (int i=0; i<cacheSize; i++) {
        if (events[laneId][i].occupied) {
          events[laneId][i].occupied = false;
          return events[laneId][i];
        }
      }
    }
    return null;
  }
}
