/*
 * Wraps any failure while decoding a vehicle record; getMessage returns the record's toString,
 * showing whatever was decoded first.
 */
package com.bravetro.emu.msg;

public class VehiclePacketException extends Exception
{
	private static final long serialVersionUID = 1L;
	private final Vehicle.VehPacket vehicle;
	protected VehiclePacketException(final Vehicle.VehPacket data, final Exception error) {
		super(error);
		this.vehicle = data;
	}
	@Override
	public String getMessage()
	{
		return this.vehicle.toString();
	}
}
