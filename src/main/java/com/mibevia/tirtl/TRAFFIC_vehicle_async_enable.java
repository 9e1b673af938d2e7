/*
 * Sends "traffic vehicle async enable" to the device and returns "ok" once the reply ends.
 */
package com.mibevia.tirtl;

public class TRAFFIC_vehicle_async_enable extends TirtlCommand {

	@Override
	public String getName() {
		return "turn on real time traffic data";
	}


	@Override
	public Object perform() throws Exception {
		super.doPerform("traffic vehicle async enable");
		return "ok";
	}

}
