/*
 * Categories that sort the CommsMessageEnum constants by function.
 */
package com.weldatra.xl1000;

public enum CommsMessageGroupEnum
{
	Communication,
	General,
	Data,
	Autosend,
	ServerCard;
}
