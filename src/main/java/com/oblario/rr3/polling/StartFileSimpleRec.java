/*
 * Holds five text fields of a start record and copies them between instances and Properties, using
 * the keys "serial", "stationid", "info1", "info2" and "user".
 */
package com.oblario.rr3.polling;

import java.util.Properties;

public class StartFileSimpleRec {

	public String serial;
	public String siteID;
	public String info1;
	public String info2;
	public String user;

	public void copyFrom(StartFileSimpleRec other) {
		this.serial = other.serial;
		this.siteID = other.siteID;
		this.info1 = other.info1;
		this.info2 = other.info2;
		this.user = other.user;
	}

	/**
	 * A missing key sets its field to null, replacing any earlier value.
	 */
	public void setFromProperties(Properties props) {
		this.serial = props.getProperty("serial");
		this.siteID = props.getProperty("stationid");
		this.info1 = props.getProperty("info1");
		this.info2 = props.getProperty("info2");
		this.user = props.getProperty("user");
	}

	/**
	 * Writes only non-null fields, trimmed; for example, a siteID of " 12 " becomes stationid
	 * "12". Keys for null fields keep whatever value they had.
	 */
	public void addToProperties(Properties result) {
		if (this.serial != null) {
			result.setProperty("serial", this.serial.trim());
		}
		if (this.siteID != null) {
			result.setProperty("stationid", this.siteID.trim());
		}
		if (this.info1 != null) {
			result.setProperty("info1", this.info1.trim());
		}
		if (this.info2 != null) {
			result.setProperty("info2", this.info2.trim());
		}
		if (this.user != null) {
			result.setProperty("user", this.user.trim());
		}

	}
}
