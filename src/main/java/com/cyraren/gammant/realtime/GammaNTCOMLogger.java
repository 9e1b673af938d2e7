/*
 * Reads sensor messages from a serial port and feeds axle detections into a real-time
 * multi-detector algorithm. connect opens the port at the given baud rate, registers one lane,
 * starts the algorithm and then sends a key sequence to the sensor. Each data-available event
 * drains the input and parses the bytes as one hexadecimal number. A value wider than eight bits
 * is decoded into a detector id and a strength using a 24-bit layout, and these are pushed with
 * the current wall-clock time. setReceiver wires the algorithm's output listener, and disconnect
 * closes the port and the algorithm.
 */
package com.cyraren.gammant.realtime;

import com.cyraren.gammant.polling.GammaNTPollingLogger;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.trafficsensors.MultiDetectorAlgorithm;
import com.wellalin.trafficsensors.VehicleRecReceiver;
import com.wellalin.wimshot.ConnectionDetails;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import dorrolia.SerialPortEventDataAvailableListener;
import dorrolia.SerialPortWrapper;
import dorrolia.WrapperFactory;

public class GammaNTCOMLogger implements SerialPortEventDataAvailableListener {

	private SerialPortWrapper serialPort;
	
	private InputStream in;
		
	private PrintWriter out;
	
	private GregorianCalendar gc;

	private GammaNTPollingLogger pollingLogger;
	
	/**
	 * One algorithm instance lives for the whole object; disconnect closes it but keeps the field.
	 */
	private MultiDetectorAlgorithm algorithm = new MultiDetectorAlgorithm();

	
	
	private void setTime_NOT_USED(TrafficLoggerPollingEntry entry) throws Exception{

		this.pollingLogger = new GammaNTPollingLogger();
		this.pollingLogger.connect(entry);
		try{
			this.gc = TimeUtils.newCalendar(this.pollingLogger.getDateTime());
		}finally{
			this.pollingLogger.disconnect();
		}
	}
	
	/** sets the vehicle record receiver
	 * 
	 * @param value
	 */
	public void setReceiver(VehicleRecReceiver value) {

		// Detections pushed in serialEvent reach this receiver through the algorithm.
		algorithm.setListener(value);
		
	}

	
	/** opens the serial port and starts waiting on messages
	 * 
	 * @param conn
	 * @throws Exception
	 */
	public synchronized void connect(ConnectionDetails conn) throws Exception{

		// Lanes get a fixed 3.0 m spacing here; only the port name and baud rate come from the
		// connection details.
		connect(conn.commPort, conn.baudRate, 3.0);
		
	}

	
	
	private void connect(String commPortName, int baudRate, double distanceBetweenDetectorsMeters) throws Exception{


		ConnectionDetails details = new ConnectionDetails();

		details.commPort = commPortName;
		details.baudRate = baudRate;
		
		
		this.serialPort = WrapperFactory.newCommSerialPort(commPortName,"gamma", this, null);
		this.serialPort.setBits_8_1_NONE(baudRate);
		
		this.in = this.serialPort.getInputStream();
		this.out = this.serialPort.newPrintWriter();
		
		this.algorithm.addLane(1, 0, 1, distanceBetweenDetectorsMeters);		
		
		// The algorithm runs before the key sequence goes out, so events arriving while
		// toggleRealTime is still sleeping are already processed.
		this.algorithm.setModeToRealTime();
		this.algorithm.start();
		
		toggleRealTime();
		
	}
	
	/**
	 * Sends '.', '.', '.', 'M' and a carriage return, flushing each character and pausing 1000 ms
	 * after it, so connect blocks for about five seconds.
	 */
	private void toggleRealTime() throws InterruptedException{

		final short sleepTime = 1000;
		
		this.out.print(".");
		this.out.flush();
		Thread.sleep(sleepTime);

		this.out.print(".");
		this.out.flush();
		Thread.sleep(sleepTime);
		
		this.out.print(".");
		this.out.flush();
		Thread.sleep(sleepTime);

		this.out.print("M");
		this.out.flush();
		Thread.sleep(sleepTime);
		
		this.out.print("\r");
		this.out.flush();
		Thread.sleep(sleepTime);
		
	}
	
	/** releases the serial port and stops algorithm processing*/
	public void disconnect() {
		
		// The finally block clears the port and stream references even when a close throws.
		try{
			
			if (this.serialPort != null){
				this.serialPort.close();
			}
			
			if (this.algorithm != null){
				this.algorithm.close();
			}
			
		}finally{
			this.serialPort = null;
			this.out = null;
			this.in = null;
		}
		
	}
	
	
	
	@Override
	public synchronized void serialEvent() throws Exception {
		
		// Each byte read becomes one char, and all bytes available at this moment form one
		// message, so bytes arriving in two events are parsed as two separate numbers.
		ArrayList<Character> msg = new ArrayList<Character>();
		
		while(this.in.available()>0){
			msg.add((char)this.in.read());					
		}
				
		StringBuilder sb = new StringBuilder();
		
		for(char c:msg) sb.append(c);
				
		try{
			
			// Example: "2A1234" parses to 0x2A1234, whose binary string drops leading zeros and
			// has 22 digits, so it takes the axle branch. Empty input, non-hex characters or
			// values beyond int range throw NumberFormatException, which the catch below swallows,
			// dropping the message.
			String bitMsg = Integer.toString(Integer.parseInt(sb.toString(),16),2);

			if(bitMsg.length()>8){
				
				TimeMarkGammaNTAxle axle = new TimeMarkGammaNTAxle(bitMsg);

				// The timestamp is taken on receipt, not from the message.
				long detectionTime = System.currentTimeMillis(); 
				
				this.algorithm.pushDetection(detectionTime, axle.getDetectorId(), axle.getStrength());
				
			}else{
				
				boolean[] bits = new boolean[8];
				
				for (int idx =0;idx<bits.length && idx<bitMsg.length();idx++){
					bits[idx] = (bitMsg.charAt(idx) != '0');
				}
			}
			
		}catch(NumberFormatException e){}
				
	}
	
	
	/** Used to represent a time mark message from the gamma NT sensor.*/
	private class TimeMarkGammaNTAxle{
		
		/**
		 * Bit 0 is the most significant of the 24; bit 2 is the detector flag, bits 3-7 the
		 * strength and bits 8-23 a 16-bit value.
		 */
		private boolean[] bits = new boolean[24];
		
		public TimeMarkGammaNTAxle(String s){
			
			// Left-pads with false so the string's last char lands at bit 23, restoring the zeros
			// Integer.toString dropped. Continuing the example, 22 digits give offset 2 and
			// rebuild 001010100001001000110100: bit 2 is 1 (detector 1) and bits 3-7 are 01010
			// (strength 10). The input must be at most 24 chars.
			final int offset = bits.length - s.length();

			for(int idx=0; idx<offset; idx++){
				bits[idx] = false;
			}
			
			for (int idx =0;idx<s.length();idx++){
				bits[idx + offset] = (s.charAt(idx) != '0');
			}			
		}
	
		/**
		 * Reads length bits from offset, most significant first, as an unsigned binary number;
		 * lengths here are at most 16, so the result fits an int.
		 */
		private int bitsToInt (boolean[] b, int offset, int length){

			StringBuilder sb = new StringBuilder();

			for(int idx = offset; idx< offset +length; idx++){
				sb.append (b[idx] ? "1" : "0");
			}

			return Integer.parseInt(sb.toString(),2);
		}

		public int getStrength(){
			return bitsToInt(bits,3,5);
		}

		public int getDetectorId(){

			return (bits[2]) ? 1 : 0;
			
		}


		public int getTimeOffset(){
			return bitsToInt(bits,8,16);
		}
	}
}
