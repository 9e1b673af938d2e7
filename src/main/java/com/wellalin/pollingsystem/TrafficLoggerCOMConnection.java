package com.wellalin.pollingsystem;

import com.wellalin.wimshot.ConnectionDetails;

import java.io.InputStream;
import java.io.OutputStream;

import dorrolia.CommPortOwnershipListenerImpl;
import dorrolia.SerialPortEventDataAvailableListener;
import dorrolia.SerialPortWrapper;
import dorrolia.WrapperFactory;

/**
 * Special class for accesssing a traffic logger connected via a COM port.  This will handle
 * all connections to a modem and associated logic.
 */
public abstract class TrafficLoggerCOMConnection extends TrafficLoggerConnection implements SerialPortEventDataAvailableListener{
	
	/**
	 * dialModem sets dialing; ModemCallConnected moves it to connected or back to nothing, and
	 * either change ends the dial wait loop.
	 */
	private enum ModemStatus{nothing, dialing, hangingup, connected};

	private SerialPortWrapper serialPort;
	private InputStream in;
	private CommPortOwnershipListenerImpl portOwnerListener = new CommPortOwnershipListenerImpl();
	private OutputStream out;
	private ConnectionDetails conn;
	protected boolean waitForEnd = false;
	private ModemMessageResponseState currentModemMessage = null;

	private long PAUSE_BETWEEN_MODEM_DIALS = 10000;
	private long PAUSE_AFTER_DISCONNECT = 10000;
	private long PAUSE_BEFORE_READING_DATA = 1000;
	private long PAUSE_BETWEEN_MODEM_CONNECT_CHECKS = 2000;
	private long PAUSE_AFTER_MODEM_CONNECT = 2000;
	private long PAUSE_BETWEEN_WRITES = 200;
	private long PAUSE_FOR_BREATH = 200;
	private long TIMEOUT_DIALING = 60000;

	@Override
	public void connect( ConnectionDetails conn ) throws TrafficLoggerConnectionException{	
		this.conn = conn;
		
		//open up the port
		try{
			// If opening or configuring the port fails, whatever was opened is closed before the
			// exception is thrown. That disConnect also sleeps up to 10 s first.
			openCommPort(conn.commPort, conn.baudRate, "TPS");
		}catch(Exception ex){
			try{
				disConnect();
			}catch(Exception iex){
				//don't care if we get exception here
			}
			throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.SERIALPORT_NOT_AVAILABLE, conn, ex);
		}
				
		//connect to the modem
		if( conn.phoneNumber != null ){		
			// Dialing and the pause after it happen only when a phone number is set; a direct
			// serial link skips both.
			connectToModem(conn);
			try {
				Thread.sleep( PAUSE_AFTER_MODEM_CONNECT  );
			} catch (InterruptedException e) {				
			}
		}
	}
	

	/**
	 * open up a comm port using the specific port id.
	 * @param commPortName
	 * @param baudRate
	 * @param portIdName - name for software using this serial connection
	 * @throws Exception
	 */
	private void openCommPort( String commPortName, int baudRate, String portIdName ) throws Exception{
		serialPort = WrapperFactory.newCommSerialPort( commPortName, portIdName , this,  portOwnerListener);	
		setDataStopParityBitSettings( baudRate, serialPort );

		//get some streams to talk on
		in = serialPort.getInputStream();
		out = serialPort.getOutputStream();		
	}
	
	
	public void updateBaudRate(int baudRate )throws Exception{
		if( serialPort != null ){
			serialPort.updateBaudRate(baudRate);
		}
	}
	
	
	/**
	 * connect to the modem
	 * @throws TrafficLoggerConnectionException
	 */
	private void connectToModem( ConnectionDetails conn ) throws TrafficLoggerConnectionException{
		//dial a few times.
		for( int i = 1; i <= 3; i++  ){
			try{
				// Each attempt returns at once on success, with no pause. A failed attempt is
				// followed by a 10 s pause, except the third, which closes the port and throws
				// MODEM_PROBLEM.
				dialModem( conn.phoneNumber, conn.maxWaitTimeMSecs );
				return;
			}catch( Exception ex ){
				if( i >= 3 ){
					//failed multiple times.  means the comms is bad.  
					try{
						disConnect();
					}catch(Exception iex){
						//don't care if we get exception here
					}
					throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.MODEM_PROBLEM, conn, ex ); 
				}
				
			}

			//wait 10secs before dialing modem again
			try {
				Thread.sleep( PAUSE_BETWEEN_MODEM_DIALS  );
			} catch (InterruptedException e) {				
			}
		}
	}	
	

	/**
	 * This will do all the functionality to connect to a modem
	 * @throws Exception
	 */
	private void dialModem( String phoneNumber, long maxWaitTimeForConnection ) throws Exception{

		// The driver's own modem set-up goes first; the modem's answers to it are not the dial's.
		sendModemInstructions();
		in.skip(in.available());

		//set modem response routines
		currentModemMessage = new ModemMessageResponseState( maxWaitTimeForConnection );
		// This must be set before the dial command goes out, because serialEvent passes modem
		// replies on only while currentModemMessage is non-null.
		currentModemMessage.modemStatus = ModemStatus.dialing;
		
		//connect to modem
		try{
			// The wait for the dial reply is capped by TIMEOUT_DIALING (60 s), whatever
			// maxWaitTimeForConnection is. That value only bounds the carrier wait below.
			long startTime = System.currentTimeMillis();
			
			//do the dialing
			sendModemCommand("DT" + phoneNumber);
			
			//Wait for modem reply.  make sure we dont exceed time limit
			while( currentModemMessage.modemStatus == ModemStatus.dialing &&
					System.currentTimeMillis() < startTime+TIMEOUT_DIALING  ){
				Thread.sleep( PAUSE_FOR_BREATH );
			}
			
			// A reply that resets the status to nothing and the 60 s dial timeout both end up
			// here.
			if( currentModemMessage.modemStatus != ModemStatus.connected ){
				throwException("Cannot connect to", phoneNumber );
			}
			
			//finished waiting for the dial reply.  restart the timeout for the carrier detect wait.
			currentModemMessage.keepAlive();  

			//now wait for carrier detect
			while( ! connected() ){
				// connected() reports the port's RTS state, polled every 2 s. Any byte that still
				// arrives restarts the maxWaitTimeForConnection timer, because serialEvent keeps
				// feeding this state.
				Thread.sleep( PAUSE_BETWEEN_MODEM_CONNECT_CHECKS);  		
				if( currentModemMessage.hasTimedOut()){
					throwException("Cannot connect to", phoneNumber );		
				}
			}					
		}finally{
			// Cleared on success and on failure, so later serial events no longer feed a finished
			// dial state.
			currentModemMessage = null;
		}
	}
	
	
	/**
	 * send a message to the modem
	 */
	protected boolean sendModemCommand( String command ){
		
		// For example "DT123" becomes "ATDT123\r". A write failure returns false instead of
		// throwing; dialModem ignores the result, so it only shows up as the dial timeout.
		command = "AT" + command + "\r";
		try {
			byte[] data =  command.getBytes("ISO8859_1");
			out.write(data, 0 ,data.length);
			out.flush();				
			return true;	
		} catch (Exception ex1) {
			return false;				
		}
	}
	
	
	/**
	 * throw an exception
	 * @param message
	 * @param extraInfo
	 * @throws Exception
	 */
	protected void throwException( String message, Object extraInfo  ) throws Exception{
		throw new Exception(message + ": " + extraInfo );		
	}
	

	/**
	 * overrite this method to send instructions to the modem to connect
	 * @throws Exception
	 */
	protected void sendModemInstructions() throws Exception{		
	}	

	

	
	@Override
	public void disConnect() throws Exception {
		// The public disconnect always waits 10 s, less the GC time, before returning.
		disConnect(PAUSE_AFTER_DISCONNECT, true );
		
	}

	private void disConnect( long pauseAfterDisconnect, boolean doGC ) throws Exception {
		try{
			// Close failures are ignored, including a NullPointerException when no port is open,
			// so repeated calls and calls after a failed open still run the pause.
			serialPort.close();
		}catch(Exception ex){
			//don't care if the port can't close
		}
		serialPort = null;
		
		//garbage collect, and take the time it took off the pause
		long timeToGC = 0;
		if( doGC ){
			long start = System.currentTimeMillis();
			System.gc();
			timeToGC = System.currentTimeMillis() - start;
		}		
		
		//now sleep for the pause
		if( pauseAfterDisconnect > 0 ){
			// GC time counts toward the pause. A 300 ms GC leaves a 9700 ms sleep; a GC longer
			// than the pause leaves no sleep.
			pauseAfterDisconnect -= timeToGC;
			if( pauseAfterDisconnect > 0 ){
				Thread.sleep(pauseAfterDisconnect);
			}
		}
	
	}

	@Override
	public boolean connected(){
		if( serialPort != null ){
			return serialPort.isRTS();
		}else{
			return false;
		}
	}

	
	
	
	@Override
	public TrafficLoggerMessage sendMessage( TrafficLoggerMessage message, long timeOut ) throws Exception{
		return sendMessage( message, timeOut, true );
	}

	/** With hasResponse false the message is only written, and null is returned. */
	protected final TrafficLoggerMessage sendMessage( TrafficLoggerMessage message, long timeOut, boolean hasResponse ) throws Exception{
		
		//create the object to manage incoming messages.
		currentTrafficLoggerMessage = new TrafficLoggerMessageResponseState( timeOut );
		// End conditions receive sentMessage, so it is set before any byte is written.
		currentTrafficLoggerMessage.setSentMessage(message.toByteArray());
		// The subclass adds its end conditions before the write, so a reply that arrives straight
		// away is still matched.
		addEndConditions( currentTrafficLoggerMessage.endConditions );
		
				
		//finished declaring message send parameters.  
		try{			
		
			//this is the bit that would throw exceptions if data wasnt getting
			//send.
			byte[] dataToSend = message.toByteArray();
			out.write( dataToSend );
			out.flush();
			if( !hasResponse ){
				return null;
			}
			
			// The timeout counts from the last received data, not from the send, so a steady
			// trickle of bytes keeps this loop waiting.
			while( currentTrafficLoggerMessage.waitingForResponse  && currentTrafficLoggerMessage.hasNotTimedOut() ){
				Thread.sleep(PAUSE_FOR_BREATH);
			}
			
			if( currentTrafficLoggerMessage.waitingForResponse == false ){
				// An error recorded by an end condition is attached to the decoded response, not
				// thrown.
				TrafficLoggerMessage msg = createResponse();
				msg.decodeMessage(currentTrafficLoggerMessage.convertResponseToByteArray());
				msg.error = currentTrafficLoggerMessage.error;
				return msg;
			}else{
				//must have timed out.  
				disConnect();
				if( conn != null ){
					if( conn.phoneNumber != null && conn.phoneNumber.length() > 0 ){
						EnumLanguage.throwException(EnumLanguage.DEV_TIMEOUT, null, conn.phoneNumber);
					} else {
						EnumLanguage.throwException(EnumLanguage.DEV_TIMEOUT, null, conn.commPort);
					}
				} else {
					EnumLanguage.throwException(EnumLanguage.DEV_TIMEOUT, null, "");
				}
				
				return null;
			}
		}finally{
			// Cleared in all cases, so late bytes are not added to a finished request.
			currentTrafficLoggerMessage = null;
		}
	}
	

	
	
	
	//the responses to send messages.  this starts off not being in waitingMode
	private static class ModemMessageResponseState  extends MessageResponseState{

		/**
		 * constructor
		 * @param _timeOut
		 */
		public ModemMessageResponseState( long _timeOut ){
			// -1 sets no overall open limit, only the timeout between bytes.
			super( _timeOut,-1 );
			this.endConditions.addCondition( new ModemCallConnected(this) );
		}

		
		public ModemStatus modemStatus = ModemStatus.nothing;
		
	}
	
	
	/**
	 * this is the response state for waiting to see if a modem call is connected or not
	 */
	private static class ModemCallConnected extends MessageEndCondition{

		private ModemMessageResponseState responseState;

		private ModemCallConnected(ModemMessageResponseState response ){
			this.responseState = response;
		}

		@Override
		public boolean isDone(byte[] sentMessage,int actualNumberRead) {
			// Replies count only while dialing, so lines that arrive after the outcome is set are
			// ignored.
			if( responseState.modemStatus == ModemStatus.dialing ){
				if( response_says_CONNECT() ){
					responseState.modemStatus = ModemStatus.connected;
					return true;
				}else if( response_says_NOCARRIER_NODIALTONE() ){
					responseState.modemStatus = ModemStatus.nothing;
					return true;

				}else if( response_says_BUSY() ){
					responseState.modemStatus = ModemStatus.nothing;
					return true;

				}else{
					return false;
				}
			}else{
				return false;
			}		
		}		

		/**
		 * Each reply check compares the byte at index 2 and requires the last byte to be 10. The
		 * size check keeps get(2) in range.
		 */
		protected boolean response_says_CONNECT(){
			//return true if char is 67 and length is > 8
			return 
			responseData.size() > 8 && 
			responseData.get(2).byteValue() == 67 &&
			responseData.get( responseData.size() - 1).byteValue() == 10;
		}
		protected boolean response_says_NOCARRIER_NODIALTONE(){
			//return true if char is 78 and length is > 8
			return 
			responseData.size() > 8 && 
			responseData.get(2).byteValue() == 78 &&
			responseData.get( responseData.size() - 1).byteValue() == 10;
		}
		protected boolean response_says_BUSY(){
			//return true if char is 66 and length is > 6
			return 
			responseData.size() > 6 && 
			responseData.get(2).byteValue() == 66&&
			responseData.get( responseData.size() - 1).byteValue() == 10;
	}	
		protected boolean response_says_OK(){
			return 
			responseData.size() > 3 && 
			responseData.get(2).byteValue() == 79&&
			responseData.get( 3 ).byteValue() == 75;
		}		
	}	
	
	
	
	//=======================================================================================
	//   DataAvailableEvent  
	//=========================================================================================


	/**
	 * delegating method.  all processing put in here so we can lock serialEvent()
	 */
	@Override
	public final synchronized void serialEvent( ) throws Exception{

		//is a message waiting to hear about a message it has sent?
		if( currentModemMessage != null ){
			// When both states are set, the modem state reads first and takes every available
			// byte. The second call then sleeps until more bytes arrive or its timeout passes,
			// while holding the lock.
			doDataAvailableEvent(in,currentModemMessage);	
		}		
		
		if( currentTrafficLoggerMessage != null ){
			doDataAvailableEvent(in,currentTrafficLoggerMessage);		
		}
	}


	private void doDataAvailableEvent(InputStream _instr, MessageResponseState currentMessage) throws Exception{


		// This blocks the event thread, polling every 200 ms. On timeout it returns without adding
		// anything.
		while( _instr.available() <= 0  ){
			if( currentMessage.hasNotTimedOut() == false ){
				return;
			}else{
				Thread.sleep( PAUSE_FOR_BREATH );
			}

		}

		//now read all available data
		byte[] dataToReturn = new byte[_instr.available()];
		int bytesRead = _instr.read(dataToReturn);
		// read may return fewer bytes than available() reported, so the array is cut to the count
		// actually read.
		if( bytesRead < dataToReturn.length ){
			byte[] part = new byte[bytesRead];
			System.arraycopy(dataToReturn, 0, part, 0, bytesRead);
			dataToReturn = part;
		}


		//ask sublcasse how many bytes it read
		int dataRead = onBytesReceived( dataToReturn );

		//now tell the outgoing messaege what has been read
		currentMessage.addToResponse(dataToReturn, dataRead );
	}



	/**
	 * set the settings for talking to the comm port.
	 * @throws Exception 
	 */
	protected abstract void setDataStopParityBitSettings(int baudRate, SerialPortWrapper serialPort) throws Exception;


	/**
	 * This will do logic based on what characters have been read and then return
	 * the number of characters that should be read.
	 * By default, this will return the number of bytes passed to it.
	 */
	protected int onBytesReceived( byte[] dataFromSerialPort ) throws Exception{
		// A subclass that returns n below the length keeps only the first n bytes of this chunk;
		// the rest are dropped.
		return dataFromSerialPort.length;
	}


}
