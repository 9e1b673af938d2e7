/*
 * Assembles 87-byte ANPR vehicle records from serial data pieces and decodes a finished record
 * into a Vehicle. addData fills the buffer and flags the record ready when it reaches 87 bytes.
 * toVehicle then reads the date, axle count, serial, speed, lane, axle masses and length from
 * fixed offsets, and clears the flag.
 */
package com.bravetro.hitrac;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.util.GregorianCalendar;

public class ANPRVehicleRecord
{
	private GregorianCalendar gc = TimeUtils.newCalendar();

	/**
	 * Holds one record; only the first 87 bytes are used.
	 */
	private byte[] buffer = new byte[200];
	private int pointer = 0;
	private boolean vehicleIsReady = false;
	private int VEH_REC_LENGTH = 87;

	/** Adds data to buffer and returns the number of bytes added */
	public int addData(byte[] data, int number)
	{

		// Once the record fills, only the bytes that complete it are taken and counted. For
		// example, pointer 80 plus 10 bytes takes and returns 7; the caller passes the other 3 again.
		if (pointer + number >= VEH_REC_LENGTH)
		{
			int result = VEH_REC_LENGTH - pointer;
			System.arraycopy(data, 0, buffer, pointer, result);
			pointer = 0;

			vehicleIsReady = true;

			return result;
		}
		else
		{
			int result = number;
			System.arraycopy(data, 0, buffer, pointer, number);
			pointer += number;

			return result;
		}
	}

	public boolean isVehicleReady()
	{
		return vehicleIsReady;
	}

	public Vehicle toVehicle()
	{
		// A first byte of 0x02 marks a record to decode; otherwise null is returned and the ready
		// flag stays set.
		if (buffer[0] == 0x02)
		{
			gc.set(GregorianCalendar.DAY_OF_MONTH, buffer[4]);
			// Calendar months start at 0, so record month 1 becomes 0.
			gc.set(GregorianCalendar.MONTH, buffer[5] - 1);
			gc.set(GregorianCalendar.YEAR, TimeUtils.fixY2K(buffer[6]));
			gc.set(GregorianCalendar.HOUR_OF_DAY, buffer[7]);
			gc.set(GregorianCalendar.MINUTE, buffer[8]);
			gc.set(GregorianCalendar.SECOND, buffer[9]);
			// Byte 10 counts tenths of a second, so 3 gives 300 ms.
			gc.set(GregorianCalendar.MILLISECOND, buffer[10] * 100);

			// Byte 2 is the axle count, which also bounds the axle loop below.
			Vehicle result = new Vehicle(buffer[2]);
			result.setTime(gc.getTimeInMillis());

			result.setId(this.getSerial());
			result.setSpeed(this.getSpeed());
			result.setLane(this.getLane());

			for (int i = 0; i < buffer[2]; i++)
			{
				// Masses are read in kg and set in tonnes, so 8200 kg becomes 8.2.
				result.getAxle(i).setMass(((double) this.getAxleMassKg(i)) / 1000d);
				if (i > 0)
					result.getAxle(i).setSpacing(this.getLengthCm() / ((buffer[2] - 1) * 100d));
			}

			result.setLength(this.getLengthCm() / 100d);

			vehicleIsReady = false;
			return result;
		}
		else
			return null;
	}

	public long getSerial()
	{
		return ByteUtils.convertMotorolaToIntel(buffer[18], buffer[19], buffer[20], buffer[21]);
	}

	public int getLane()
	{
		return buffer[30];
	}

	public int getSpeed()
	{
		return ByteUtils.convertMotorolaToIntel(buffer[33], buffer[32]);
	}

	public int getLengthCm()
	{
		return ByteUtils.convertMotorolaToIntel(buffer[55], buffer[54]);
	}

	public int getAxleMassKg(int axle)
	{
		// Axle n's mass sits at bytes 34+2n and 35+2n, so axle 0 is at 34-35 and axle 2 at 38-39.
		return ByteUtils.convertMotorolaToIntel(buffer[35 + axle * 2], buffer[34 + axle * 2]);
	}
}
