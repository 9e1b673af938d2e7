/*
 * Lists the numeric response error codes by name, as E followed by at least two digits.
 */
package com.ellarex.smartsensorhd.polling;

public enum ResponseErrorCode
{
/* 01 */	E01,
/* 02 */	E02,
/* 03 */	E03,
/* 11 */	E11,
/* 15 */	E15,
/* 16 */	E16,
/* 17 */	E17,
/* 19 */	E19,
/* 20 */	E20,
/* 21 */	E21,
/* 22 */	E22,
/* 23 */	E23,
/* 24 */	E24,
/* 25 */	E25,
/* 26 */	E26,
/* 30 */	E30,
/* 31 */	E31,
/* 33 */	E33,
/* 41 */	E41,
/* 42 */	E42;
	
	/**
	 * Pads single-digit codes to two digits: 3 becomes "E03". valueOf throws
	 * IllegalArgumentException for any code not declared here, such as 4 or -1.
	 */
	public static ResponseErrorCode getErrorCode(int code)
	{
		StringBuilder name = new StringBuilder("E");
		if(code < 10) {name.append('0');}
		name.append(code);
		return ResponseErrorCode.valueOf(name.toString());
	}
}
