/*
 * Reads ANPR serial data in chunks of up to 100 bytes, feeds each chunk into one
 * ANPRVehicleRecord, and passes each decoded vehicle to the callback's vehicleDeparted.
 */
package com.bravetro.hitrac;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.wimshot.HiTrac100MonitoringDevice;

import java.util.Arrays;

public class HitracANPRCard extends HitracCommPort
{
	public HitracANPRCard(HiTrac100MonitoringDevice hitrac, String commPortName)
	{
		super(hitrac, commPortName);
	}

	private ANPRVehicleRecord rec = new ANPRVehicleRecord();

	@Override
	public void serialEvent()
	{
		try
		{
			byte[] buffer = new byte[100];
			int buffRead;
			
			while(in.available() > 0)
			{

				buffRead = in.read(buffer);
				callback.debug(this, buffer, buffRead);

				// A read may end one record and start the next: the rest goes in after the vehicle.
				for (int used = 0; used < buffRead; )
				{
					// addData returns how many bytes it took, so used advances until the whole
					// read is consumed, and each copy starts at the first unused byte.
					used += rec.addData(Arrays.copyOfRange(buffer, used, buffRead), buffRead - used);
					if (rec.isVehicleReady())
					{
						Vehicle veh = rec.toVehicle();
						// A null vehicle means the record did not start with 0x02, so the
						// assembler is replaced, which also clears its ready flag.
						if (veh != null)
							callback.vehicleDeparted(veh);
						else
							rec = new ANPRVehicleRecord();
					}
				}
			}

		}
		catch (Exception ex)
		{
			// Read failures go to the callback instead of being thrown, and they end this event's
			// reading.
			callback.debug(this, ex);
		}
	}
}
