package com.wellalin.pollingsystem;

import com.wellalin.wimshot.ConnectionDetails;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public abstract class TrafficLoggerTCPIPConnection extends TrafficLoggerConnection {
	protected Socket socket;
	protected InputStream in;
	protected OutputStream out;
	protected boolean engaged = false;
	/**
	 * Milliseconds, used as both the connect timeout and the socket read timeout; 40000 is 40 s.
	 */
	private int TIME_OUT = 40000;
	/**
	 * Milliseconds slept between availability checks, so waits grow in 2 s steps. A 5000 ms time
	 * out can run to about 6000 ms.
	 */
	private long CYCLE_TIME = 2000;

	@Override
	public void connect(ConnectionDetails conn) throws TrafficLoggerConnectionException {
		int attempt = 0;
		Exception lastError = null;
		// Three attempts back to back, each with a new socket. The last error becomes the cause of
		// the thrown exception.
		while (attempt < 3) {
			attempt++;
			try {
				this.socket = new Socket();
				this.socket.connect(new InetSocketAddress(conn.IPAddress,conn.port), this.TIME_OUT);
				this.socket.setSoTimeout(this.TIME_OUT);
				
				this.in = socket.getInputStream();
				this.out = socket.getOutputStream();
				return;
			}
			catch (Exception e) {
				lastError = e;
			}
		}
		// if we get here it failed no matter how many times we tried
		throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.HOST_NOT_ALIVE, conn, lastError);
	}
	
	@Override
	public void disConnect() throws Exception {
		// Each close is tried on its own so a failure in one does not skip the rest.
		try {
			this.socket.close();
		}
		catch (Exception e) {}
		try {
			this.out.close();
		}
		catch (Exception e) {}
		try {
			this.in.close();
		}
		catch (Exception e) {}
	}
	
	@Override
	public abstract TrafficLoggerMessage sendMessage(TrafficLoggerMessage message, long messageTimeOut) throws Exception;
	
	protected final TrafficLoggerMessage sendMessageWaitForTimeout2(TrafficLoggerMessage request, long timeOut) throws Exception {
		return this.sendMessageWaitForTimeout2(request, timeOut, -1, true);
	}

	protected final TrafficLoggerMessage sendMessageWaitForTimeout2(TrafficLoggerMessage request, long timeOut, long maxOpenTime) throws Exception {
		return this.sendMessageWaitForTimeout2(request, timeOut, maxOpenTime, true);
	}
	
	protected final TrafficLoggerMessage sendMessageWaitForTimeout2(TrafficLoggerMessage request, long timeOut, boolean hasResponse) throws Exception {
		return this.sendMessageWaitForTimeout2(request, timeOut, -1, hasResponse);
	}

	protected final TrafficLoggerMessage sendMessageWaitForTimeout2(TrafficLoggerMessage request, long timeOut, long maxOpenTime, boolean hasResponse) throws Exception {
		byte[] sendMessageData = request.toByteArray();
		
		TrafficLoggerMessage.MessagePerformanceMetrics metrics = new TrafficLoggerMessage.MessagePerformanceMetrics();
		metrics.address = this.socket.getInetAddress().toString();
		
		// Rejects a second send while one is in progress on this connection, before it touches the
		// response state of the one in progress. The finally clears the flag.
		if (this.engaged)
			EnumLanguage.throwException(EnumLanguage.DEV_ENGAGED, null, metrics);
		this.engaged = true;
		try {			
			this.currentTrafficLoggerMessage = new TrafficLoggerMessageResponseState(timeOut, maxOpenTime);
			this.currentTrafficLoggerMessage.setSentMessage(sendMessageData);
			
			// sub-classes add their own end conditions
			addEndConditions(this.currentTrafficLoggerMessage.endConditions);
			
			metrics.sendMessageStartTime = System.currentTimeMillis();
							
			this.out.write(sendMessageData);
			this.out.flush();

			metrics.sendMessageEndTime = System.currentTimeMillis();
			
			// No response is read, and the finally still clears the message state.
			if (!hasResponse)
				return null;
			
			this.waitForInput(metrics, CYCLE_TIME, timeOut);
			
			byte chunk[] = new byte[128*1024];
			
			// Ends when the end conditions mark the response complete, on time out, when open too
			// long, or at the end of the stream. Each read can block for up to the 40 s socket timeout.
			while (this.currentTrafficLoggerMessage.waitingForResponse && this.currentTrafficLoggerMessage.hasNotTimedOut() && this.currentTrafficLoggerMessage.hasNotBeenOpenToLong()) {
				metrics.cycles++;
				
				int actualNumberRead = this.in.read(chunk);
				if (actualNumberRead < 0)
					break;
				metrics.actualBytesRead += actualNumberRead;
				if (actualNumberRead > 0)
					this.currentTrafficLoggerMessage.addToResponse(chunk, actualNumberRead);
				
				// this condition is met at some point by the currentTrafficLoggerMessage created in the client
				// look for the trigger in the *Connection classes
			}

			TrafficLoggerMessage response = this.createResponse();
			response.metrics = metrics;
			response.error = this.currentTrafficLoggerMessage.error;

			this.convertResponse(this.currentTrafficLoggerMessage.responseData, response);
			return response;
		}
		finally {
			// Cleared so end conditions from this request cannot affect the next one.
			this.currentTrafficLoggerMessage = null;
			this.engaged = false;
			metrics.receiveMessageEndTime = System.currentTimeMillis();
		}		

	}

	protected TrafficLoggerMessage sendMessageWaitForTimeout(TrafficLoggerMessage request, long timeOut) throws Exception {
		byte[] sendMessageData = request.toByteArray();
		
		TrafficLoggerMessage.MessagePerformanceMetrics metrics = new TrafficLoggerMessage.MessagePerformanceMetrics();
		metrics.address = this.socket.getInetAddress().toString();
		
		if (this.engaged)
			EnumLanguage.throwException(EnumLanguage.DEV_ENGAGED, null, metrics);
		this.engaged = true;

		TrafficLoggerMessage resultMessage = createResponse();		
		resultMessage.metrics = metrics;
		
		try {			
			metrics.sendMessageStartTime = System.currentTimeMillis();
							
			this.out.write(sendMessageData);
			this.out.flush();
			
			this.waitForInput(metrics, CYCLE_TIME, timeOut);
			
			byte chunk[] = new byte[128*1024];
			ArrayList<Byte> bytes = new ArrayList<Byte>();
			// Reads only what is already buffered. A response that arrives after a gap in the data
			// is not collected.
			while (this.in.available() > 0) {
				int actualNumberRead = this.in.read(chunk);
				for (int i = 0; i < actualNumberRead; i++)
					bytes.add(chunk[i]);
				
				metrics.cycles++;
				metrics.actualBytesRead += actualNumberRead;
			}
			byte[] result = new byte[bytes.size()];
			for (int i = 0; i < bytes.size(); i++)
				result[i] = (byte) bytes.get(i);
					
			resultMessage.decodeMessage(result);
			return resultMessage;
		}
		finally {
			metrics.receiveMessageEndTime = System.currentTimeMillis();
			this.engaged = false;
		}		
	}
	
	// copies the collected bytes into an array and decodes them into the response
	protected void convertResponse(List<Byte> list, TrafficLoggerMessage response) throws Exception {
		byte[] result = new byte[list.size()];
		for (int idx = 0; idx < result.length; idx++)
			result[idx] = list.get(idx);
		response.decodeMessage(result);
	}
	
	// sleeps in cycles until input is available or the time out is exceeded
	protected void waitForInput(TrafficLoggerMessage.MessagePerformanceMetrics metrics, long cycleTime, long timeOut) throws Exception {
		long timeStart = System.currentTimeMillis();
		// The time out is checked before each sleep, so the wait can overshoot by up to one cycle.
		while (this.in.available() < 1) {
			if (System.currentTimeMillis() > (timeStart + timeOut)) {
				metrics.receiveMessageEndTime = System.currentTimeMillis();
				EnumLanguage.throwException(EnumLanguage.DEV_TIMEOUT, null, metrics);
			}

			Thread.sleep(cycleTime);
		}
	}

	@Override
	public boolean connected() {
		// Socket.isConnected stays true after close, so a closed socket is checked for too.
		return (this.socket != null && this.socket.isConnected() && !this.socket.isClosed());
	}
}
