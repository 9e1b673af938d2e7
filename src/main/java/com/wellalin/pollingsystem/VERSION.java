/*
 * Holds the version strings and build numbers for the polling system and for wimshot.
 */
package com.wellalin.pollingsystem;

public class VERSION {
	public static final String TPS_VERSION = "2.3";
	public static final int TPS_BUILD = 322;
	public static final String WIMSHOT_VERSION = "2";
	public static final int WIMSHOT_BUILD = 61;
}
