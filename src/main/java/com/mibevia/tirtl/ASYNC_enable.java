/*
 * Sends the device command "async enable"; turnOnAsynch and perform both issue it, and perform
 * also returns "ok".
 */
package com.mibevia.tirtl;

public class ASYNC_enable extends TirtlCommand {

	@Override
	public String getName() {
		return "turn on asynchronous commands";
	}

	public void turnOnAsynch() throws Exception {
		super.doPerform("async enable");
	}

    @Override
	public Object perform() throws Exception {
		super.doPerform("async enable");
		return "ok";
	}

}
