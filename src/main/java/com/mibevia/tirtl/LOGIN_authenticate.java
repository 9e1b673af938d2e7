/*
 * Logs in by sending "login authenticate <username> <password>", with the two values stored as
 * parameters 0 and 1.
 */
package com.mibevia.tirtl;

public class LOGIN_authenticate extends TirtlCommand {

	@Override
	public String getName() {
		return "login to the device using a username and password";
	}

	public void setUsernamePassword(String username, String password) {
		setParams(new String[] { username, password });
	}

	public boolean login(String username, String password) throws Exception {
		setUsernamePassword(username, password);
		// Any failure, including a TirtlException from an .ERROR reply, is reported as false
		// rather than thrown.
		try {
			perform();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

    @Override
	public Object perform() throws Exception {
		super.doPerform("login authenticate " + getParam(0) + " " + getParam(1));
		return "ok";
	}
}
