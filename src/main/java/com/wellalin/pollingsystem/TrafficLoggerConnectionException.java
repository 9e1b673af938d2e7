package com.wellalin.pollingsystem;

import com.wellalin.wimshot.ConnectionDetails;

/**
 * A RuntimeException, so callers are not forced to catch it.
 */
public class TrafficLoggerConnectionException extends RuntimeException{

	private static final long serialVersionUID = 2L;

	/**
	 * this is the category of error messages
	 */
	public static enum TrafficLoggerConnectionExceptionErrorID{
		//these are serious errors.  it indicates the remote host is not able to be connected too.
		HOST_NOT_ALIVE( 1, "Cannot make a connection to the IP address and port number"),
		HOST_NOT_LISTENING( 2, "Device not responding to instructions"),
		
		//these are for problems with communicating with the modems
		SERIALPORT_NOT_AVAILABLE( 11, "The serial port wont open"),
		MODEM_PROBLEM( 12, "Modem problem"),
		
		//OTHER
		OTHER_PROBLEM( 21, "Failed to connect"),
		DEVICE_NOT_RESPOND_RETRY(22, "Device did not respond.  Trying again"),
		DEVICE_DIALING_MODEM(23,"Dialing Modem");
		
		public final int ID;
		public final String description;
		
		/**
		 * IDs are grouped by kind: 1–2 remote host, 11–12 serial port or modem, 21–23 other.
		 */
		private TrafficLoggerConnectionExceptionErrorID( int id, String msg ){
			this.ID = id;
			this.description = msg;
		}
	}
	
	private TrafficLoggerConnectionExceptionErrorID errorId;
	private ConnectionDetails conn;

	
	/**
	 * create a new connection error
	 * @param errId - the error id
	 * @param conn - the reference to what connection caused the problem.
	 * @param cause - the original exception 
	 */
	public TrafficLoggerConnectionException( TrafficLoggerConnectionExceptionErrorID errId, ConnectionDetails conn, Exception cause ){
		// The original failure stays available through getCause, because getMessage returns only
		// the category text.
		super( cause );
		this.errorId = errId;
		this.conn = conn;
	}
	
	/**
	 * the connection that had the problem
	 * @return
	 */
	public ConnectionDetails getConnectionDetails(){
		return conn;
	}

	/**
	 * the error id describing this exception
	 * @return
	 */
	public TrafficLoggerConnectionExceptionErrorID getErrorId(){
		return errorId;
	}
	
	@Override
	public String getMessage(){
		// errorId must not be null, or this throws NullPointerException.
		return errorId.description;
	}
	
}
