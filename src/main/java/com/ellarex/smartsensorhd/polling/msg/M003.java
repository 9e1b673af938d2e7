package com.ellarex.smartsensorhd.polling.msg;

import com.ellarex.smartsensorhd.z1.Z1Message;

/* Request interval status
*/
public class M003 implements MessageResponse {
	private int intervalSeconds;	/*2B interval status in seconds */  
	private int intervalMode; /*1B 0= volume duration 1= absolute time*/ 
	
	private final PushConfiguration pushConfig[] = new PushConfiguration[3];
	private int loopSeparation; /* distance between the loops in feet 2Bytes*/ 
	private int loopSize; /*Length of loop in feet 2Bytes */ 
	private int   CRC; // __1B__ Data integrity checksum 1Byte
	/**
	 * Running body offset, shared with the inner PushConfiguration constructor, which reads it and
	 * advances it. Reads in set must therefore stay in body order.
	 */
	private int pos = 0;
	@Override
	public void set(Z1Message msg) throws Exception {
		intervalSeconds = msg.getBodyInt(pos,2);pos += 2;
		intervalMode = msg.getBodyInt(2);pos += 1;	
		
		// Three 6-byte push blocks follow the 3-byte header at offsets 3 to 20, in the order
		// event, interval, presence.
		for(int idx=0;idx<pushConfig.length;idx++) {
			pushConfig[idx] = new PushConfiguration(msg);
		}
		// After the push blocks pos is 21, so loop separation is at 21-22 and loop size at 23-24.
		loopSeparation = msg.getBodyInt(pos,2);pos += 2;
		loopSize = msg.getBodyInt(pos,2);pos += 2;
		CRC =  msg.getBodyInt(2);pos += 1;
	}
	/**
	 * Volume duration 0= volume duration Absolute time 1
	 */
	public int getIntervalMode() {
		return intervalMode;
	}
	/*
	 * The amount of time between data values
	 */
	public int getIntervalSeconds() {
		return intervalSeconds;
	}
	/*
	 * 0 Event Data: Data structure with current event data historical event data or interval duration change. This structure is returned on a event.
	 */
	public PushConfiguration getEventData() {
		return pushConfig[0];
	}
	/**
	 * 1 Interval Data: Data structure for current interval data.
	 */
	public PushConfiguration getIntervalData() {
		return pushConfig[1];
	}
	/**
	 * 2 Presence Data: Data structure for zone presence/speed data.
	 */
	public PushConfiguration getPresenceData() {
		return pushConfig[2];
	}	
	/**
	 * Non-static so its constructor can advance the enclosing pos. Each instance takes 6 bytes:
	 * port, format, enabled, sub-ID, then a 2-byte ID.
	 */
	private class PushConfiguration {
	
		private final byte portNum; /*Port number 1B*/
		private final byte format; /*Message format 1B*/
		private final boolean pushEnabled; /*Push enabled 1B 0: Off 1: On*/
		private final byte pushToDestSubID; /* __1B__ Push to dest. sub-ID 1Byte */
		private final int pushToDestID; /* __2B__ Push to dest. ID 2Bytes */		
		public PushConfiguration(Z1Message msg) {
			portNum = (byte) msg.getBodyInt(pos);pos += 1;
			format = (byte) msg.getBodyInt(pos);pos += 1;
			// Only a byte of exactly 1 counts as enabled; any other value reads as off.
			pushEnabled = (byte) msg.getBodyInt(pos) == 1;pos += 1;
			pushToDestSubID = (byte) msg.getBodyInt(pos);pos += 1;
			pushToDestID = msg.getBodyInt(pos,2);pos += 2;
		}
		public byte getPortNum() {
			return portNum;
		}
		public byte getFormat() {
			return format;
		}
		public boolean isPushEnabled() {
			return pushEnabled;
		}
		public byte getPushToDestSubID() {
			return pushToDestSubID;
		}
		public int getPushToDestID() {
			return pushToDestID;
		}
		
		public void debug() {
			System.out.println("portNum " + getPortNum());
			System.out.println("format " + getFormat());
			System.out.println("pushEnabled " + isPushEnabled());
			System.out.println("pushToDestSubID " + getPushToDestSubID());
			System.out.println("pushToDestID " + getPushToDestID());
		}
		
	}

	/**
	 * Needs set to have run first, since the push entries are null until then.
	 */
	public void debug() {
		System.out.println("Interval Seconds " + getIntervalSeconds());
		System.out.println("Interval Mode " + getIntervalMode());
		System.out.println("Event Data");
		pushConfig[0].debug();
		System.out.println("Interval Data");
		pushConfig[1].debug();
		System.out.println("Presence Data");
		pushConfig[2].debug();
		System.out.println("loopSeparation " + loopSeparation);
		System.out.println("loopSize " + loopSize);
	}
}
