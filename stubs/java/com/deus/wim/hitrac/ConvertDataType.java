/*
 * Stand-in for the com.deus.wim.hitrac library, which no registry serves: the optional fields a
 * lane stores in its vehicle records, set from the lane's store code by StoreCodeType.setAll.
 */
package com.deus.wim.hitrac;

public class ConvertDataType {
	public boolean speed;
	public boolean length;
	public boolean weights;
	public boolean space;
	/** axle spaces as 2-byte cm instead of 1 byte of 5 cm */
	public boolean spaceResolution;
	public boolean highResolution;
	public boolean loopTime;
	public boolean legalStatus;
	public boolean chassisCode;
	public boolean chassisProfile;
	public boolean gapLength;
	public boolean temperature;
	/** weights of class 0 vehicles too */
	public boolean carWeights;
	/** axle spaces of class 0 vehicles too */
	public boolean carSpaces;
	public boolean noiseLevel;
	public boolean weather;
	public boolean sensorWeight;
	public boolean wheelWeight;
	public boolean lastAxleSpeed;
	public boolean position;
	public boolean extendedValidity;
	public boolean airTempMask;
	public boolean aiMask;

	/** The names of the flags that are set, joined by '+' ("none" when none is). */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (StoreCodeType type : StoreCodeType.values()) {
			if (type.isSet(this))
				result.append(result.length() > 0 ? "+" : "").append(type.name());
		}
		return result.length() > 0 ? result.toString() : "none";
	}
}
