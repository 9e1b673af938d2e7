/*
 * Pairs each message type with its numeric code; fromCode searches linearly and throws for codes
 * other than 0, 1 or 2.
 */
package com.ellarex.smartsensorhd.z1;

public enum Z1MessageType {
	type_read(0),
	type_write(1),
	type_return(2);
	
	private final int typeCode;
	
	Z1MessageType(int typeCode) {
		this.typeCode = typeCode;
	}
	
	public static Z1MessageType fromCode(int code) throws Exception {
		for(Z1MessageType t : Z1MessageType.values()){
			if (t.typeCode == code) return t;
		}
		throw new Exception("Unknown code " + code);
	}
}
