/*
 * Stand-in for the com.vaultagemedia.io library, which no registry serves: the string helpers
 * that the project calls.
 */
package com.vaultagemedia.io;

import java.util.regex.Pattern;

public class StringTool {

	/** Splits at each delimiter, keeping empty fields, trailing ones too. */
	public static String[] split(String value, char delimiter) {
		return value.split(Pattern.quote(String.valueOf(delimiter)), -1);
	}

	/** Splits at each delimiter and parses each field as an int ("2021/1/11" gives 2021, 1, 11). */
	public static int[] splitInt(String value, String delimiter) {
		String[] fields = value.split(Pattern.quote(delimiter), -1);
		int[] result = new int[fields.length];
		for (int i = 0; i < fields.length; i++)
			result[i] = Integer.parseInt(fields[i].trim());
		return result;
	}
}
