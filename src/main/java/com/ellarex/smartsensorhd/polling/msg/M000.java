package com.ellarex.smartsensorhd.polling.msg;

import com.ellarex.smartsensorhd.z1.Z1Message;

/**
 * Body layout: orientation chars at 0-1, location at 2, description at 34, serial at 66, unit byte
 * at 82 (2+32+32+16).
 */
public class M000 implements MessageResponse {

	public int sequenceID;
	public int sensorID;
	public boolean Sensor_Units; // true when the unit byte is 0
	public char[] Sensor_Orientation = new char[2];
	public String Sensor_Location; // 32 ASCII characters
	public String Sensor_Description; // 32 ASCII characters
	public String Serial_Number; // 16 ASCII characters
	/**
	 * Sets the new Z1 response message
	 * 
	 * @param msg
	 */
	@Override
	public void set(Z1Message msg) {
		sensorID = msg.header.Source_ID();
		sequenceID = msg.header.Sequence_Number();
		Sensor_Orientation[0] = msg.getBodyChar(0);
		Sensor_Orientation[1] = msg.getBodyChar(1);
		Sensor_Location = msg.getBodyString(2,32);
		Sensor_Description = msg.getBodyString(34,32);
		Serial_Number = msg.getBodyString(66,16);
		Sensor_Units =  msg.getBodyInt(82) == 0;
	}
}
