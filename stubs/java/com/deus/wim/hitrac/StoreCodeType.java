/*
 * Stand-in for the com.deus.wim.hitrac library, which no registry serves: the bits of a lane's
 * store code, which say which optional fields the unit stores in each vehicle record.
 *
 * Bit n of the store code is the constant of ordinal n (bit 0 speed ... bit 22 aiMask); the
 * 16-bit store code of a Configuration holds bits 0-15, the 32-bit one of an Extra_Configuration
 * all of them. Each constant names the ConvertDataType flag it sets.
 */
package com.deus.wim.hitrac;

public enum StoreCodeType {
	speed, length, weights, space, spaceResolution, highResolution, loopTime, legalStatus,
	chassisCode, chassisProfile, gapLength, temperature, carWeights, carSpaces, noiseLevel, weather,
	sensorWeight, wheelWeight, lastAxleSpeed, position, extendedValidity, airTempMask, aiMask;

	/** Sets every flag of target from its bit in storeCode. */
	public static void setAll(ConvertDataType target, int storeCode) {
		for (StoreCodeType type : values())
			type.set(target, (storeCode >> type.ordinal() & 1) != 0);
	}

	boolean isSet(ConvertDataType target) {
		try {
			return ConvertDataType.class.getField(name()).getBoolean(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	void set(ConvertDataType target, boolean value) {
		try {
			ConvertDataType.class.getField(name()).setBoolean(target, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
