/*
 * Decodes a chain of historical interval-data messages into records, one M072Data per message. The
 * public set walks the chain through nextMessage and hands each message to the private set. That
 * method returns false for bodies of 5 bytes or less, which are skipped; otherwise it decodes a
 * fixed 33-byte block followed by any optional bin blocks. M072Data renders a record as text or as
 * a JSON string, and toString shows only the first record.
 */
package com.ellarex.smartsensorhd.polling.msg;

import com.wellalin.traffic.common.TimeUtils;
import com.ellarex.smartsensorhd.z1.Z1Message;

import java.util.ArrayList;
import java.util.List;

public class M072 implements MessageResponse { 
	
	/**
	 * Never cleared, so each set call appends to the records already held.
	 */
	public final List<M072Data> records = new ArrayList<M072Data>();
	@Override
	public void set(Z1Message zimsg) throws Exception {
		Z1Message msg =  zimsg;
		while(msg != null) {
			M072Data data = new M072Data();
			boolean wasSet = set(msg,data);
			if (wasSet) {
				records.add(data);
			}
			msg = msg.nextMessage;
		}
	}
	/**
	 * Returns true only when the record was decoded, so the caller adds it only in that case;
	 * fields of a skipped record stay at their defaults.
	 */
	private boolean set(Z1Message msg,M072Data result) throws Exception {
		if (responseIsError(msg)) {
			return false;
		}
		
		// Fixed fields end at offset 33. For example, dateTime spans 4-11, speed 16-18, occupancy
		// 22-23 and gap 30-32.
		int index = 0;
		result.indexNumber = msg.getBodyInt(index, 3); index += 3;
		result.lane = msg.getBodyInt(index);index += 1;
		new SetDateTime(msg,index,result.dateTime);index += 8;
		result.intervalDuration = msg.getBodyInt(index,2);index += 2;
		result.numLanesConfigured = msg.getBodyInt(index);index += 1;
		result.numApproachesConfigured = msg.getBodyInt(index);index += 1;
		result.speed = msg.get24BitFixedPointSpeed(index);index += 3;
		result.volume = msg.getBodyInt(index,3);index += 3;
		result.occupancy = msg.getOccupancy(index);index += 2;
		result.speed85 = msg.get24BitFixedPointSpeed(index);index += 3;
		result.headway = msg.getBodyInt(index,3);index += 3;
		result.gap = msg.getBodyInt(index,3);index += 3; 
		
		// Optional bin blocks: type byte, count byte, then count 3-byte values
		while(msg.getBodyLengh() > index) { 
			// Each block takes 2 + 3*count bytes; a speed block with 4 bins spans 33-46, and the
			// loop then compares 47 with the body length.
			BinDataTypeIdentifier of = BinDataTypeIdentifier.fromID(msg.getBodyInt(index)); 
			index += 1;
			int binDataCount = msg.getBodyInt(index); index += 1;
			// A count of 0 yields an empty array, and index advances by only the 2 header bytes.
			int bins[] = new int[binDataCount];
			for(int idx = 0;idx<binDataCount;idx++) {
				bins[idx] = msg.getBodyInt(index, 3);index += 3;
			}
			// Blocks with an unknown type are still read so that index moves past them, but their
			// values are dropped. A repeated type replaces the earlier array.
			if (of != null) {
				switch (of) {
					case lengh:
						result.lenghtBins = bins;
						break;
					case speed:
						result.speedBins = bins;
						break;
				}
			}
		}
		return true;
	}

	/**
	 * Judges only by length: any body of 5 bytes or less counts as an error response, and its
	 * contents are not inspected.
	 */
	private boolean responseIsError(Z1Message msg) {
		if (msg.getBodyLengh () <= 5) {
			return true;
		}
		return false;
	}
	
	private enum BinDataTypeIdentifier {
		lengh(0x01),speed(0x02);
		private final int id;
		BinDataTypeIdentifier(int id) {
			this.id = id;
		}
		/**
		 * Returns null for any ID other than 1 or 2, which the caller treats as an unknown block.
		 */
		public static BinDataTypeIdentifier fromID(int id) {
			for(BinDataTypeIdentifier i : values()) {
				if (i.id == id) {
					return i;
				}
			}
			return null;
		}
	}
	/**
	 * One decoded interval record; the two bin arrays stay null when the message has no block of
	 * that type.
	 */
	public static class M072Data {
		/**
		 * Historical data index number: 3 bytes.
		 */
		public int indexNumber;
		/**
		Lane number: 1 byte.
		 */
		public int lane;
		/**
		 * Date and time: 8 bytes.
		 */
		public final TimeUtils.DateTimeElements dateTime = new TimeUtils.DateTimeElements();
		/**
		 * Total time interval duration: 2 bytes.
		 */
		public int intervalDuration;
		/**
		 *Number of lanes configured: 1 byte.
		 */
		public int numLanesConfigured;
		/**
		 * Number approaches configured: 1 byte.
		 */
		public int numApproachesConfigured;
		/**
		 * Speed: 3 bytes. Average speed.
		 */
		public double speed;
		/**
		 * Volume: 3 bytes. Number of vehicles detected within the interval.
		 */
		public int volume;
		/**
		 * Occupancy: 2 bytes.
		 */
		public double occupancy;
		/**
		 * Speed 85: 3 bytes. 85th percentile speed.
		 */
		public double speed85;
		/**
		 * Headway msec: 3 bytes.
		 */
		public int headway;
		/**
		 * Gap msec: 3 bytes.
		 */
		public int gap;
		/**
		Bin values from the optional bin blocks (bin type 1 = length, 2 = speed).
		 */
		public int[] speedBins;
		public int[] lenghtBins;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			
			sb.append("Time: " + dateTime.newCalendar().getTime());
			sb.append(" Lane: " + lane);
			sb.append(" Idx: " + indexNumber);
			sb.append(" Duration: " + intervalDuration);
			sb.append(" Speed: " + speed);
			sb.append(" Vol: " + volume);
			sb.append(" Occ: " + occupancy);
			sb.append(" Spd85: " + speed85);
			sb.append(" Head: " + headway);
			sb.append(" Gap: " + gap);
			
			// Bins are numbered from 1, and a null array prints nothing.
			for(int idx=0;speedBins != null && idx<speedBins.length;idx++) {
				sb.append(" Speed Bin: " + (idx+1) + " " + speedBins[idx]);
			}
			for(int idx=0;lenghtBins != null && idx<lenghtBins.length;idx++) {
				sb.append(" Length Bin: " + (idx+1) + " " + lenghtBins[idx]);
			}
			return sb.toString();
		}
		
		
		/**
		 * Writes the time as the quoted text of a Date, and turns null bin arrays into empty JSON
		 * arrays. Commas go only between elements, so the last bin has none.
		 */
		public String toJson() {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			sb.append("\"time\":\"" + dateTime.newCalendar().getTime() + "\",");
			sb.append("\"lane\":" + lane + ",");
			sb.append("\"idx\":" + indexNumber + ",");
			sb.append("\"duration\":" + intervalDuration + ",");
			sb.append("\"speed\":" + speed + ",");
			sb.append("\"volume\":" + volume + ",");
			sb.append("\"occupancy\":" + occupancy + ",");
			sb.append("\"speed85\":" + speed85 + ",");
			sb.append("\"headway\":" + headway + ",");
			sb.append("\"gap\":" + gap + ",");
			
			sb.append("\"speedBins\": [");
			for(int idx=0;speedBins != null && idx<speedBins.length;idx++) {
				sb.append("{ \"bin\":" + (idx+1) + ", \"value\":" + speedBins[idx] + " }");
				if (idx < speedBins.length -1) {
					sb.append(",");
				}
			}
			sb.append("],");
			sb.append("\"lengthBins\": [");
			for(int idx=0;lenghtBins != null && idx<lenghtBins.length;idx++) {
				sb.append("{ \"bin\":" + (idx+1) + ", \"value\":" + lenghtBins[idx] + " }");
				if (idx < lenghtBins.length -1) {
					sb.append(",");
				}
			}
			sb.append("]}");
			return sb.toString();
		}
		
	}
	
	@Override
	public String toString() {
		// With no records, get(0) throws IndexOutOfBoundsException.
		return records.get(0).toString();
	}
	
	public static enum MsgReqType {
		MRQ1,MRQ2,MRQ3,MRQ4,MRQ5,MRQ6,MRQ7;
		/**
		 * IDs follow declaration order, MRQ1 is 1 and MRQ7 is 7, so reordering the constants
		 * changes every ID.
		 */
		public int getID() {
			return ordinal() +1;
		}
	} 
}
