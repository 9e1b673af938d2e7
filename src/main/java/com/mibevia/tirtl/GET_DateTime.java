/*
 * Reads the device clock by sending "get date" and "get time", joining the first line of each
 * reply with a space, and parsing the result with the pattern dd MM yyyy HH:mm:ss.
 */
package com.mibevia.tirtl;

import com.wellalin.traffic.common.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GET_DateTime extends TirtlCommand {

	@Override
	public String getName() {
		return "Gets the date and time";
	}

	private SimpleDateFormat sdf = TimeUtils.simpleDateFormat("dd MM yyyy HH:mm:ss");

	public Date getDateTime() throws Exception {
		String[] date = super.doPerform("get date");
		String[] time = super.doPerform("get time");
		return sdf.parse(date[0] + " " + time[0]);
	}

    @Override
	public Object perform() throws Exception {
				
		return getDateTime();		
	}

}
