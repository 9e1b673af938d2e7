/*
 * Base for the HiTrac serial-port readers. open creates the port, passing this object to the
 * factory, and sets the 8_1_NONE format at the callback's baud rate. It then hands the input
 * stream to subclasses, whose serialEvent reads it. close releases the port.
 */
package com.bravetro.hitrac;

import com.wellalin.traffic.common.Vehicle;

import java.io.InputStream;

import dorrolia.SerialPortEventDataAvailableListener;
import dorrolia.SerialPortWrapper;
import dorrolia.WrapperFactory;

public class HitracCommPort implements SerialPortEventDataAvailableListener
{

	private String commPortName;
	private SerialPortWrapper serialPort;
	
	/**
	 * Set by open, and subclasses read it in serialEvent, so open must come before any event.
	 */
	protected InputStream in;
	/**
	 * Receives readings and errors, and also supplies the baud rate that open uses.
	 */
	protected HitracEventCallback callback;

	public HitracCommPort(HitracEventCallback hitrac, String commPortName)
	{
		this.callback = hitrac;
		this.commPortName = commPortName;
	}

	public void open() throws Exception
	{

		serialPort = WrapperFactory.newCommSerialPort(commPortName, "hitrac_anpr", this, null);
		
		serialPort.setBits_8_1_NONE(this.callback.getBaudRate());
		
		in = serialPort.getInputStream();

	}
	
	public void close()
	{
		if (serialPort != null)
			serialPort.close();
		// WIMShot closes its device twice on a normal stop; the second call finds nothing to close.
		serialPort = null;
	}

	@Override
	public void serialEvent()
	{
		
	}

	/**
	 * Implemented by whatever receives HiTrac port output: raw bytes and exceptions for debugging,
	 * lane arrivals, and decoded vehicles.
	 */
	public interface HitracEventCallback
	{
		public int getBaudRate();
		
		public void debug(Object source, Exception ex);

		public void debug(Object source, byte[] data, int length);

		public void vehicleArrived(int lane);

		public void vehicleDeparted(Vehicle vehicle);
	}
}
