/*
 * Decodes a lane-configuration response into up to 11 LaneInfo entries. Body byte 0 gives the
 * configured lane count, and each lane then takes 9 bytes: an 8-character description followed by
 * a one-byte direction. getLaneIDs lists the IDs of the slots that have been filled.
 */
package com.ellarex.smartsensorhd.polling.msg;

import com.ellarex.smartsensorhd.z1.Z1Message;

import java.util.ArrayList;
import java.util.List;

public class M017 implements MessageResponse {
    public static class LaneInfo {
        protected LaneInfo(int lID) {
            laneID = lID;
        }
        public final int laneID;
        public String description;
        public int direction;
    }
    
    public int numberConfiguredLanes;
    public final LaneInfo laneInfo[] = new LaneInfo[11];
	
	@Override
	public void set(Z1Message msg) throws Exception {
		numberConfiguredLanes =msg.getBodyInt(0);
		// Caps the count at the array size so a count above 11 cannot run past laneInfo; lanes
		// beyond the eleventh are not read.
		int lanesToRead = Math.min(numberConfiguredLanes, laneInfo.length);
		for(int laneID = 0;laneID<lanesToRead;laneID++) {
		  // Records start after the count byte, so lane 0 starts at 1 and lane 2 at 1+18=19.
		  int index = 1 +(laneID * 9);
		  LaneInfo li = new LaneInfo(laneID);
		  li.description = msg.getBodyString(index,8);index += 8;
		  li.direction =  msg.getBodyInt(index);
		  laneInfo[laneID] = li;
		}
	}
	
	public List<Integer> getLaneIDs() {
	   ArrayList<Integer> result = new ArrayList<>();
	   for(int i=0;i<laneInfo.length;i++) {
	   	// Slots that set has not filled stay null and are skipped.
	   	if (laneInfo[i] != null) {
	   	   result.add(laneInfo[i].laneID);
	   	}
	   }
	   return result;
	}
}
