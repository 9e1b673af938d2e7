/*
 * Carries one vehicle's measurements from a site's driver to its users. The constructor sizes the
 * axle array once and fills it with fresh Axles, so callers set each axle through getAxle.
 * wheelBase and grossMass are worked out from the axles on every call rather than stored, while
 * length is stored on its own.
 */
package com.wellalin.traffic.common;

/**
 * A vehicle as a site reports it: time in ms, lane from 1, speed in km/h, length in metres and
 * its axles (numbered from 0), each with a mass in tonnes and a spacing in metres from the axle
 * in front of it.
 */
public class Vehicle {

	private long id;
	private long time;
	private int lane;
	private double speed;
	private double length;
	private int vehicleClass;
	private int vendorstatus;
	private int img;
	private int locId;
	private Object srcRec;
	private final Axle[] axles;

	public Vehicle(int numberOfAxles) {
		// A negative count throws NegativeArraySizeException, and 0 gives a vehicle with no axles.
		axles = new Axle[numberOfAxles];
		for (int i = 0; i < numberOfAxles; i++) {
			axles[i] = new Axle();
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getLane() {
		return lane;
	}

	public void setLane(int lane) {
		this.lane = lane;
	}

	/** Speed in km/h. */
	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	/** Length in metres. */
	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public int getVehicleClass() {
		return vehicleClass;
	}

	public void setVehicleClass(int vehicleClass) {
		this.vehicleClass = vehicleClass;
	}

	/** The status (violation) code that the device gave the vehicle. */
	public int getVendorstatus() {
		return vendorstatus;
	}

	public void setVendorstatus(int vendorstatus) {
		this.vendorstatus = vendorstatus;
	}

	/** Number of images taken of the vehicle. */
	public int getImg() {
		return img;
	}

	public void setImg(int img) {
		this.img = img;
	}

	/** The location (channel) at the site where the device saw the vehicle. */
	public void setLocId(int locId) {
		this.locId = locId;
	}

	/** The record the device gave, that the vehicle was made from. */
	public void setSrcRec(Object srcRec) {
		this.srcRec = srcRec;
	}

	public int numberOfAxles() {
		return axles.length;
	}

	public Axle getAxle(int index) {
		// index runs from 0 to numberOfAxles()-1; any other index throws
		// ArrayIndexOutOfBoundsException.
		return axles[index];
	}

	/** Distance in metres from the first axle to the given one: the sum of the spacings up to it. */
	public double getAxleOffset(int index) {
		double result = 0;
		// The sum starts at axle 1, so axle 0's spacing never counts: spacings 0, 3.2 and 1.3 give
		// an offset of 4.5 m for axle 2, and index 0 gives 0.
		for (int i = 1; i <= index; i++) {
			result += axles[i].getSpacing();
		}
		return result;
	}

	/** Distance in metres from the first axle to the last; 0 for fewer than two axles. */
	public double wheelBase() {
		// With one axle this is getAxleOffset(0), which is 0.
		return axles.length > 0 ? getAxleOffset(axles.length - 1) : 0;
	}

	/** Gross mass in tonnes: the sum of the axle masses. */
	public double grossMass() {
		double result = 0;
		for (Axle axle : axles) {
			result += axle.getMass();
		}
		return result;
	}
}
