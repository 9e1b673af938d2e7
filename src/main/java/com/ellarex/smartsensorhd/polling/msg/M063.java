/*
 * Decodes a chain of vehicle-data messages into a list of vehicles. set first throws when a 5-byte
 * body carries a nonzero error ID. It then walks the chain through nextMessage, noting from each
 * message's sub-ID how many records remain and decoding one vehicle record per message.
 * getVehicles returns the list, which is never cleared, so repeated set calls keep appending to
 * it.
 */
package com.ellarex.smartsensorhd.polling.msg;

import com.wellalin.traffic.common.TimeUtils;
import com.ellarex.smartsensorhd.polling.ResponseErrorCode;
import com.ellarex.smartsensorhd.polling.SmartSensorResponseException;
import com.ellarex.smartsensorhd.z1.Z1Message;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Vehicle data response. Each message in the chain carries one vehicle record;
 * the message sub-ID tells how many records remain.
 */
public class M063 implements MessageResponse { 
	public enum AmountRemaining {none,more,last}

	private final SmartSensorHDVehicleList list = new SmartSensorHDVehicleList();
	public AmountRemaining amountRemaining;
	@Override
	public void set(Z1Message msg) throws Exception {
		boolean hasData = msg.header.Body_Size() == 23;
		if (msg.header.Body_Size() == 5) {
			int errID =  msg.getBodyInt(0,2);
			// An error ID of 0 in a 5-byte body does not throw, and decoding goes on as for any
			// other body.
			if (errID > 0) {
				throw new SmartSensorResponseException(ResponseErrorCode.getErrorCode(errID));
			}
		}
		while(msg != null) {
		   SmartSensorHDVehicle veh;
			// Sub-IDs outside 0-2 leave amountRemaining unchanged; after the loop it reflects the
			// last message in the chain that carried one of those sub-IDs.
			switch(msg.body.Message_Sub_ID()) {
				case 0:
					amountRemaining = AmountRemaining.none;
					break;
				case 1:
					amountRemaining = AmountRemaining.more;
					break;
				case 2:
					amountRemaining = AmountRemaining.last;
					break;
				default:
			}
			veh = new SmartSensorHDVehicle();
			// Record offsets: date/time 0-7, lane 8, range 9-10, duration 11-13, speed 14-16,
			// class 17, and length from 18.
			int pos = 0;
			new SetDateTime(msg,pos,veh.dateTime);pos+=8;
			veh.laneID =  msg.getBodyInt(pos);pos+=1;
			veh.range =  msg.getBodyDouble(pos);pos+=2;
			veh.durationMSecs = msg.getBodyInt(pos,3);pos+=3;
			veh.vehSpeed = msg.get24BitFixedPointSpeed(pos); pos+=3;
			veh.vehClass = msg.getBodyInt(pos);pos+=1;
			veh.vehLength = msg.getBodyDouble(pos);
			list.add(veh);
			msg = msg.nextMessage;
		}
	}

	public SmartSensorHDVehicleList getVehicles() {
	  return list;
	}
	
	public static class SmartSensorHDVehicle {

		public final TimeUtils.DateTimeElements dateTime = new TimeUtils.DateTimeElements();
		public int laneID;
		public double range;
		public long durationMSecs;
		public double    vehSpeed;
		public int vehClass;
		public double vehLength;
		
		@Override
		public String toString() {
			// Builds a new Calendar from dateTime on every call to print the time.
			return "Lane: " + laneID + " Class: " + vehClass + " Length: " + vehLength + " Speed: " + vehSpeed + " Time: " + dateTime.newCalendar().getTime();
		}
	}
	
	/**
	 * Wraps an ArrayList and exposes only add and iteration, in insertion order.
	 */
	public static class SmartSensorHDVehicleList implements Iterable<SmartSensorHDVehicle> {
		private final ArrayList<SmartSensorHDVehicle> list = new ArrayList<SmartSensorHDVehicle>();

		public boolean add(SmartSensorHDVehicle e) {
			return list.add(e);
		}

		@Override
		public Iterator<SmartSensorHDVehicle> iterator() {
			return list.iterator();
		}
	}
}
