/*
 * Turns each byte read from a camera-trigger serial port into vehicleArrived calls, one for each
 * set bit among the low eight, which map to lanes 1 to 8.
 */
package com.bravetro.hitrac;

public class HitracCameraTrigger extends HitracCommPort
{
	public HitracCameraTrigger(HitracEventCallback callback, String commPortName)
	{
		super(callback, commPortName);
	}

	@Override
	public void serialEvent()
	{
		try
		{
			while(in.available() > 0)
			{
				int value = in.read();

				// For example, byte 0x05 has bits 0 and 2 set, so lanes 1 and 3 arrive.
				for (int lane = 1; lane < 9; lane++)
				{
					if (triggeredLane(value, lane))
						callback.vehicleArrived(lane);
				}
			}

		}
		catch (Exception ex)
		{
			callback.debug(this, ex);
		}
	}

	/** Each bit of the received byte flags one lane, bit 0 being lane 1 */
	private boolean triggeredLane(int value, int lane)
	{
		return (value >> (lane - 1) & 1) == 1;
	}

}
