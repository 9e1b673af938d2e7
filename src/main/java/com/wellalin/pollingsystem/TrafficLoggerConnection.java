package com.wellalin.pollingsystem;

import com.wellalin.wimshot.ConnectionDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Single class for the functionality of connecting to a traffic logger.
 *
 */
public abstract class TrafficLoggerConnection {

	/**
	 * Returned by getMaxConnectionAttempts; the final method keeps subclasses from changing it.
	 */
	protected static final int CONNECT_ATTEMPTS = 3;

	/**
	 *  Attribute block to declare when a message is being
	 *  waited for.
	 */
	protected TrafficLoggerMessageResponseState currentTrafficLoggerMessage = null;

	public final int getMaxConnectionAttempts(){ return CONNECT_ATTEMPTS; }

	/**
	 * connect to the traffic logger
	 * @param conn
	 * @throws TrafficLoggerConnectionException
	 */
	public abstract void connect(ConnectionDetails conn) throws TrafficLoggerConnectionException;

	/**
	 * disconnect from the device
	 * @throws Exception
	 */
	public abstract void disConnect() throws Exception;

	
	/**
	 * send a message to the logger
	 * @param message
	 * @param timeOut
	 * @return  TrafficLoggerMessage is the response.  null is the request failed, other exeception on other problems
	 */
	public abstract TrafficLoggerMessage sendMessage(TrafficLoggerMessage message, long timeOut) throws Exception;
	
	/**
	 * create a responce message for this connection
	 * @return
	 */
	public abstract TrafficLoggerMessage createResponse(); 
	

	
	/**
	 * are we currently connected to a traffic logger
	 * @return
	 */
	public abstract boolean connected();
	
	
	/**
	 * add any extra end conditions
	 * @param result
	 */
	protected void addEndConditions(MessageEndList result ) {}
	
	
	/**
	 * carry out this action while waiting for a response to come back.
	 * this would normally be used for a pause.
	 */
	protected void whileWaitingAction(){
	
	}
	
	
	/**
	 * a message has been received, and being stored in bulk until it can be interpretted
	 *
	 */
	protected static class TrafficLoggerMessageResponseState extends MessageResponseState{
		public TrafficLoggerMessageResponseState(long _timeOut) {
			super(_timeOut,-1);
		}
		public TrafficLoggerMessageResponseState(long _timeOut,long maxOpenTime) {
			super(_timeOut,maxOpenTime);
		}
		
	}
	
	/**
	 * this is while a message is being read.
	 */
	protected static abstract  class MessageResponseState{

		/**
		 * carry the last number of milliseconds when this was opened up
		 */
		private final long firstResponseReceived;
		
		/**
		 * how long to wait for between bytes being received.
		 */
		private final long timeOut;
		
		/**
		 * how long this may stay open in total.  -1 means no limit
		 */
		private final long maxOpenTime;
		
		private long lastDataArrived;
		
		private byte[] sentMessage;

		/**
		 * Set from an end condition's error or from an exception thrown while checking;
		 * sendMessage copies it onto the response.
		 */
		public Exception error; //if there is an exception.

		/**
		 * the data being responed back so far.
		 */
		final List<Byte> responseData = new ArrayList<Byte>();


		public final MessageEndList endConditions = new MessageEndList();

		/**
		 * are we currently waiting for a responce from a sent message?
		 */
		public boolean waitingForResponse = true;


		private boolean firstResponse = true;		

		/**
		 * a message has been received, and being stored in bulk until it can be interpretted
		 * @param timeOutAfterFirstResponse - how much time to wait without any
		 * data arriving.
		 * @param timeOutInitial - how long this may stay open in total.
		 * -1 means wait forever
		 */
		protected MessageResponseState( long timeOutAfterFirstResponse, long timeOutInitial ){
			// The total open limit counts from construction, not from the first data received.
			firstResponseReceived = System.currentTimeMillis();
			this.timeOut = timeOutAfterFirstResponse;
			this.maxOpenTime = timeOutInitial;
			// The gap timer also starts at construction, so waiting for the first byte uses the
			// same timeout.
			keepAlive();
		}


		/**
		 * mark that this is no longer the first response.
		 */
		public void receivedData(){
			firstResponse = false;
		}

		public boolean isFirstResponse(){
			return firstResponse;
		}

		/**
		 * some data has arrived, so restart the timeout.
		 */	
		public void keepAlive(){
			lastDataArrived = System.currentTimeMillis();
		}		


		/**
		 * has the message not timed out?
		 */
		public boolean hasNotTimedOut(){
			return ! hasTimedOut();
		}

		
		/**
		 * has the messae timed out
		 * @return
		 */
		public boolean hasTimedOut(){
			// For example, with lastDataArrived 1000 and timeOut 5000, this is true from 6001 ms
			// on.
			return System.currentTimeMillis() > (lastDataArrived + timeOut);
		}

		
		/**
		 * has the message not been open to long
		 * @return
		 */
		public boolean hasNotBeenOpenToLong(){

			return ! hasBeenOpenToLong();
		}

		
		/**
		 * has the message been open to long.  if maxOpenTime = -1 then wait indefinately
		 */
		public boolean hasBeenOpenToLong(){
			// Only exactly -1 turns the limit off; any other negative value counts as expired at
			// once.
			if (maxOpenTime == -1)
				return false;
			return System.currentTimeMillis() > (firstResponseReceived + maxOpenTime);
		}		
		
		/**
		 * get the data that was responded so far as a byte array.
		 */
		public byte[] convertResponseToByteArray(){
			// An empty response gives an empty array.
			byte[] response = new byte[ responseData.size() ];
			for (int i=0;i<responseData.size();i++) {
				response[i] = responseData.get(i).byteValue();
			}
			return response;
		}


		/**
		 * add some more bytes for this response
		 * @param data
		 * @param bytesUsed
		 */
		public void addToResponse( byte[] data, int bytesUsed ){

			//add the characters to the character array.
			for( int i = 0; i < bytesUsed; i++ ){
				// bytesUsed must not exceed data.length, or this throws
				// ArrayIndexOutOfBoundsException.
				responseData.add(  data[i] );
			}

			// A call with zero bytes still checks the end conditions but does not restart the
			// timeout.
			if( bytesUsed > 0 ){
				keepAlive();//be alive because we recieved some more characters.
			}


			//check if message finished coming in.
			endConditions.update(responseData);
			//Try to see if the conditon has happened
			try{
				// The conditions see the whole response collected so far. Any condition that is
				// met ends the wait, and its error, if set, is kept.
				MessageEndCondition endCon = endConditions.isDone(sentMessage, bytesUsed);
				if( endCon != null ){
					waitingForResponse = false;
					if (endCon.error != null){
						error = endCon.error;
					}
				}
			}catch(Exception ex){
				// An exception from a condition ends the wait and is stored, instead of reaching
				// the serial event thread.
				error = ex;
				waitingForResponse = false;
			}
		}

		protected void setSentMessage(byte[] message) {
			sentMessage = message;
		}
	}


}
