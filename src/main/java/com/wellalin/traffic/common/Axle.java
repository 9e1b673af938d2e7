/*
 * Holds one axle's mass and spacing for Vehicle, which sums them into gross mass and wheel base;
 * the wheel diameter is always 0.
 */
package com.wellalin.traffic.common;

/**
 * One axle of a {@link Vehicle}: its mass in tonnes and its spacing in metres, the distance from
 * the axle in front of it (0 for the first axle).
 */
public class Axle {

	private double mass;
	private double spacing;

	public double getMass() {
		return mass;
	}

	public void setMass(double mass) {
		this.mass = mass;
	}

	public double getSpacing() {
		return spacing;
	}

	public void setSpacing(double spacing) {
		this.spacing = spacing;
	}

	/**
	 * The sensors do not measure wheels, so this is 0, which renderers take as "use the default".
	 */
	public double getWheelDiameter() {
		return 0;
	}
}
