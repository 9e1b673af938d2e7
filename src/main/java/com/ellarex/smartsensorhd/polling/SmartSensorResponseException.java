/*
 * Reports a sensor error response, with the error code's name, such as "E03", as its message.
 */
package com.ellarex.smartsensorhd.polling;

public class SmartSensorResponseException extends Exception
{
	private static final long serialVersionUID = 0x01;
	
	public SmartSensorResponseException(ResponseErrorCode errorCode)
	{
		super(errorCode.name());
	}
}
