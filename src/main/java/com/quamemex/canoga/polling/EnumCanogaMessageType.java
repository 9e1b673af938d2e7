/*
 * Lists the Canoga command codes, each a single character plus an extended flag. Extended types
 * travel as the '^' escape followed by their character, and normal ones as the character alone.
 * asBytes and getLength give that wire form, and decodeType maps received bytes back to a
 * constant.
 */
package com.quamemex.canoga.polling;

public enum EnumCanogaMessageType {
	NONE(false, ' '),
	rTILDE_REQUEST_BIN_DATA_RECORDS(false, '~'),
	rA_REQUEST_SERIAL_NUMBER(false, 'a'),
	rB_REQUEST_FIRMWARE_VERSION(false, 'B'),
	rJ_REQUEST_FAULTS(false, 'J'),
	r4_REQUEST_BINNING_CONFIG(false, '4'),
	r5_REQUEST_BINNING_STATUS(false, '5'),
	r6_GET_TRAFFIC_DATA(false, '6'),
	rW_SET_PROGRAMMABLE_ADDRESS(false, 'W'),
	rV_REQUEST_EEPROM_USER_SPACE(false, 'v'),
	rW_REQUEST_PROGRAMMABLE_ADDRESS(false, 'w'),
	rG_RESET_UNIT(false, 'G'),
	
	// extended
	xB_GET_SPEED_BIN_BOUNDARIES(true, 'b'),
	xC_GET_LENGTH_BIN_BOUNDARIES(true, 'c'),
	xD_GET_SPEED_LENGTH_PAIR_CONFIG(true, 'd'),
	xG_GET_SPEED_AND_LENGTH_BINNING_SELECTIONS(true, 'g'),
	xI_GET_TMC_EXTENDED_BIN_RECORDS(true, 'I'),
	xK_CLEAR_EVENT_LOG(true, 'K'),
	xU_GET_ENGINEERING_UNITS(true, 'u'),
	xU_SET_ENGINEERING_UNITS(true, 'U');
	
	private EnumCanogaMessageType(boolean isExtended, char messageType) {
		this.isExtended = isExtended;
		this.messageType = messageType;
	}

	private char messageType;
	private boolean isExtended;
	
	private static final char EXTENDED = '^';

	/**
	 * Works the same whichever constant it is called on, since it never reads this; it matches on
	 * the character alone, not the extended flag, takes the first match in declaration order and
	 * returns null when nothing matches.
	 */
	public EnumCanogaMessageType decodeType(byte[] data) {
		if ((char)data[0] == EXTENDED) {
			for (EnumCanogaMessageType t : values()) {
				if (t.messageType == (char)data[1]) return t;
			}
		} else {
			for (EnumCanogaMessageType t : values()) {
				if (t.messageType == (char)data[0]) return t;
			}
		}
		return null;
	}
	
	public int getLength() {
		return isExtended ? 2 : 1;
	}
	public boolean isExtended() {
		return isExtended;
	}
	public char getId() {
		return messageType;
	}
	public String getDescription() {
		// For example "extended xK_CLEAR_EVENT_LOG".
		return (isExtended ? "extended " : "normal ") + super.name();
	}
	public byte[] asBytes() {
		if (isExtended)
			return new byte[] { EXTENDED, (byte)messageType };
		else
			return new byte[] { (byte)messageType };
	}
}
