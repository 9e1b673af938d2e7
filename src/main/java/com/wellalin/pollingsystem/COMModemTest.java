package com.wellalin.pollingsystem;

import java.io.InputStream;
import java.io.PrintStream;

import dorrolia.CommPortOwnershipListenerImpl;
import dorrolia.SerialPortEventDataAvailableListener;
import dorrolia.SerialPortWrapper;
import dorrolia.WrapperFactory;

	/**
	 * Probes a modem by writing and then polling available() after fixed sleeps; serial events are
	 * not used.
	 */
	public class COMModemTest implements SerialPortEventDataAvailableListener {
	
	/*
	 * this class is not fully setup for event-driven modem testing -- within nCommPortTest
	 * it is much easier to implement with timeouts and avaliable() checks
	 */
		private InputStream in;
		private PrintStream out;
		
		private SerialPortWrapper serialPort = null;
		private CommPortOwnershipListenerImpl portOwnerListener = new CommPortOwnershipListenerImpl();

		/**
		 * Any byte waiting after "ATI0" counts as success; the reply content is never checked. A
		 * call sleeps twice, so it lasts at least 2 × TIMEOUT_COMMPORT_OPEN ms, and the port is
		 * closed in finally even when opening fails.
		 */
		public boolean testModem( String commPort, int baudRate_9600, int TIMEOUT_COMMPORT_OPEN) throws Exception {
			try {
				this.serialPort = WrapperFactory.newCommSerialPort(commPort, "TPS_TEST", this, this.portOwnerListener);
				this.serialPort.setBits_8_1_NONE(baudRate_9600);

				this.in 	= 	this.serialPort.getInputStream();
				this.out 	= 	new PrintStream( 	this.serialPort.getOutputStream() );
				
				Thread.sleep( TIMEOUT_COMMPORT_OPEN ); // allow time for comm port to settle
				out.print( "ATI0" );
				out.flush();	
				Thread.sleep( TIMEOUT_COMMPORT_OPEN ); // allow time for modem to respond
				if (in.available() <= 0 ) return false;
				return true; //we got a response!
			} finally {
				disConnect(0, true);
			}
		}

		private void disConnect(final long pauseAfterDisconnect, boolean doGC) throws Exception {
			// Each close is guarded on its own so one failure does not stop the rest, and every
			// field is nulled so a closed stream is not reused.
			try { this.serialPort.close();  } catch (Exception ex) {}
			this.serialPort = null;		

			try { this.in 			.close();  } catch (Exception ex) {}
			this.in = null; 
			
			try { this.out 			.close(); } catch (Exception ex) {}
			this.out = null;

			if (doGC) System.gc();
			if (pauseAfterDisconnect>0) Thread.sleep(pauseAfterDisconnect); //force port to settle
		}

		@Override
		public void serialEvent() {
			//not fully setup for event-driven modem testing -- within nCommPortTest
			//it is much easier to implement with timeouts and avaliable() checks
		}
}
