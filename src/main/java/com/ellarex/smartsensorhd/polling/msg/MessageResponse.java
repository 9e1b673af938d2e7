/*
 * Defines the contract for response decoders, each filling itself from a Z1Message through set. It
 * also provides SetDateTime, which unpacks a packed 8-byte date and time from a message body into
 * a DateTimeElements and then recomputes it.
 */
package com.ellarex.smartsensorhd.polling.msg;

import com.wellalin.traffic.common.TimeUtils;
import com.ellarex.smartsensorhd.z1.Z1Message;

public interface MessageResponse {
	/**
	 * Populates the response message with the given data
	 */
	void set(Z1Message msg) throws Exception;

	static class SetDateTime {
		public SetDateTime(Z1Message msg, int startPos, TimeUtils.DateTimeElements tb) {
			final int date = msg.getBodyInt(startPos,4);
							  // Date word bits: day 0-4, month 5-8 (a stored 1 becomes 0), year
							  // 9-20.
							  tb.day = (date & 0b1_1111);
							  tb.month = ((date & 0b1_1110_0000) >> 5) - 1; // negate one here to reset to 0 index
							  tb.year = (date & 0b1_1111_1111_1110_0000_0000) >> 9;
							 
			final int time =  msg.getBodyInt(startPos+4,4);
							  // Time word bits: milliseconds 0-9, second 10-15, minute 16-21, hour
							  // 22-26.
							  tb.millisecond = (time & 0b11_1111_1111);
							  tb.second = (time & 0b1111_1100_0000_0000) >> 10;
							  tb.minute = (time & 0b11_1111_0000_0000_0000_0000) >> 16;
							  tb.hour = (time & 0b111_1100_0000_0000_0000_0000_0000) >> 22;
			tb.reCompute();
		}
	}
}
