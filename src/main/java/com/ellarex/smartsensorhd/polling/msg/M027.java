/*
 * Reads the same lane list as its parent from another layout: three count bytes (configured,
 * active, active in this message), then 17-byte lane records, each a 16-character description and
 * a direction byte.
 */
package com.ellarex.smartsensorhd.polling.msg;

import com.ellarex.smartsensorhd.z1.Z1Message;

public class M027 extends M017 {
    public int numberActiveLanes;
    public int numberActiveLanesInMessage;
   
	@Override
	public void set(Z1Message msg) throws Exception {
		numberConfiguredLanes =msg.getBodyInt(0);
		numberActiveLanes = msg.getBodyInt(1);
		numberActiveLanesInMessage = msg.getBodyInt(2);
		// Only the lanes carried in this message are read, capped at the 11 slots.
		int lanesToRead = Math.min(numberActiveLanesInMessage, laneInfo.length);
		for(int laneID = 0;laneID<lanesToRead;laneID++) {
		  // Lane 0 starts at 3 and lane 1 at 3+17=20.
		  int index = 3 +(laneID * 17);
		  LaneInfo li = new LaneInfo(laneID);
		  li.description = msg.getBodyString(index,16);index += 16;
		  li.direction =  msg.getBodyInt(index);
		  laneInfo[laneID] = li;
		}
	}

}
