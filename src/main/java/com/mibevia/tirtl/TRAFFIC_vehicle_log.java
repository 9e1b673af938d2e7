/*
 * Queries the device's vehicle log. getCount parses the first reply line as an int, and getTell,
 * which perform returns, is true only when that line is exactly "on".
 */
package com.mibevia.tirtl;

public class TRAFFIC_vehicle_log extends TirtlCommand {

	@Override
	public String getName() {
		return "information about traffic log files";
	}

	public int getCount() throws Exception {
		String[] result = super.doPerform("traffic vehicle log count");
		return Integer.parseInt(result[0]);
	}

	public boolean getTell() throws Exception {
		String[] result = super.doPerform("traffic vehicle log tell");
		return result[0].equals("on");
	}

    @Override
	public Object perform() throws Exception {
		return getTell();
	}

}
