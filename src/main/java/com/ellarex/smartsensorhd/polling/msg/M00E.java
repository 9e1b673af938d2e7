package com.ellarex.smartsensorhd.polling.msg;

import com.wellalin.traffic.common.TimeUtils;
import com.ellarex.smartsensorhd.z1.Z1Message;

/**
 * Holds the sensor clock, decoded by SetDateTime from body offsets 0 to 7.
 */
public class M00E implements MessageResponse {
	/**
	 * The sensor's current date and time, decoded from the first 8 body bytes.
	 */
	public TimeUtils.DateTimeElements dateTime = new TimeUtils.DateTimeElements();
	@Override
	public void set(Z1Message msg) throws Exception {
		new SetDateTime(msg, 0, dateTime);
	}
}
