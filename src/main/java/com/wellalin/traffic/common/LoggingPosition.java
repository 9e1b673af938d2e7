/*
 * Describes where one detector sits. The channel, lane and direction codes are fixed when a
 * station creates the position, while client id, speed limit and lane purpose are set afterwards.
 * The constructor is package-private, so only classes in this package create positions.
 */
package com.wellalin.traffic.common;

/**
 * One detector position of a station: the channel that records it, its lane, its direction of
 * travel (from and to, as direction codes) and its speed limit in km/h.
 */
public class LoggingPosition {

	private final int transmetricId;
	private final int channel;
	private final int lane;
	private final int dirFrom;
	private final int dirTo;
	private String clientID;
	/**
	 * The speed limit in km/h; it stays 0 until setSpeed is called.
	 */
	private double speed;
	private LanePurpose purpose;

	LoggingPosition(int transmetricId, int channel, int lane, int dirFrom, int dirTo) {
		this.transmetricId = transmetricId;
		this.channel = channel;
		this.lane = lane;
		this.dirFrom = dirFrom;
		this.dirTo = dirTo;
	}

	public int getChannel() {
		return channel;
	}

	/** The direction code towards which traffic travels (to), or from which it comes (!to). */
	public int getDirection(boolean to) {
		return to ? dirTo : dirFrom;
	}

	public int getLaneAsInt() {
		return lane;
	}

	/** The speed limit rounded to whole km/h. */
	public int getSpeedAsInt() {
		// Halves round up: 79.5 gives 80.
		return (int) Math.round(speed);
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public void setMainFrontRamp(LanePurpose purpose) {
		this.purpose = purpose;
	}
}
