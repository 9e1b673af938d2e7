/*
 * Receives vehicle records over a serial port and hands each one, as a Vehicle, to a
 * VehicleFilter. The port wrapper calls serialEvent when bytes arrive. Characters build up in a
 * buffer until a '>' closes a record, which HestiaLogger.decode parses and HestiaRecord.toVehicle
 * converts into the chosen units.
 */
package com.welrivex.hestia;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.wimshot.ConnectionDetails;

import java.io.InputStream;
import java.io.PrintWriter;

import dorrolia.SerialPortEventDataAvailableListener;
import dorrolia.SerialPortWrapper;
import dorrolia.WrapperFactory;

public class HestiaCOMLogger implements SerialPortEventDataAvailableListener, IHestiaLogger {

	private SerialPortWrapper serialPort;
	protected InputStream in;
	protected PrintWriter out;
	
	private VehicleFilter listener;
	
	private StringBuilder sb = new StringBuilder();
	private boolean useMetric = false;
	
	/**
	 * Stores the filter and unit flag before the port opens, since serialEvent reads both as soon
	 * as data arrives.
	 */
	public void connect(ConnectionDetails conn, VehicleFilter filter, boolean useMetricOrUSCustomary) throws Exception {
		this.listener = filter;
		this.useMetric = useMetricOrUSCustomary;
		connect(conn.commPort, conn.baudRate);
	}

	public void close() {
		try {
			if(serialPort != null) serialPort.close();
		}
		finally {
			// Runs even when the port's close throws, so the fields are cleared in every case.
			serialPort = null;
			out = null;
			in = null;
		}
	}

	public void connect(String commPortName, int baudRate) throws Exception {
		this.serialPort = WrapperFactory.newCommSerialPort(commPortName, "ecm1", this, null);
					
		this.serialPort.setBits_7_1_EVEN(baudRate);
			
		in = serialPort.getInputStream();
		out = serialPort.newPrintWriter();
	}
	
	/**
	 * Synchronized because the buffer carries a partial record from one call to the next; spaces
	 * and line breaks are dropped from it.
	 */
	@Override
	public synchronized void serialEvent() throws Exception {
	    while(this.in.available() > 0) {
	    	char chara = (char)in.read();
	    	if (chara != ' ' && chara != '\n' && chara != '\r') sb.append("" + chara);
	    	if (chara == '>') {
	    		// decode drops three characters at the end, the ">\r\n" that ends a TCP record.
	    		String record = sb.append("\r\n").toString();
	    		sb = new StringBuilder("");
	    		HestiaLogger.HestiaRecord hv = HestiaLogger.decode(record, 3);
				Vehicle v = hv.toVehicle(useMetric);
				listener.consume(v);	    		
	    	}
	    }	    
	}		
}
