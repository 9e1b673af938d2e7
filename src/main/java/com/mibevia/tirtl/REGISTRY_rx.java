/*
 * Sends "registry rx multi_packet" followed by a registry name; perform always uses site_info.reg
 * and returns "ok".
 */
package com.mibevia.tirtl;

public class REGISTRY_rx extends TirtlCommand {

	@Override
	public String getName() {
		return "receive the site registry";
	}

	public void receiveRegistry(String reg) throws Exception {
		super.doPerform("registry rx multi_packet " + reg);
	}

    @Override
	public Object perform() throws Exception {
		receiveRegistry("site_info.reg");
		return "ok";
	}

}
