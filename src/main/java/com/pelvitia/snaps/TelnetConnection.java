/*
 * Opens a telnet client to the device and runs a reader thread that splits the byte stream into
 * NUL-terminated records. Each record is parsed and handed to the observer, and when aggregation
 * is on it also feeds a minute aggregator whose completed periods go out as record lists. The loop
 * ends at end of stream, on a read failure other than a timeout, or on disconnect, and then calls
 * disconnect. That call notifies the observer only while a client is still held.
 */
package com.pelvitia.snaps;

import com.deus.wim.pelvitia.PelvitiaRec;
import com.deus.wim.pelvitia.PelvitiaRecList;
import com.deus.wim.pelvitia.PelvitiaRecParser;
import com.peldavia.sierrawireless.TelnetClientWrapper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.wimshot.ConnectionDetails;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public class TelnetConnection implements Runnable {
	private TelnetClientWrapper tc = null;
	private Thread reader;
	private volatile boolean continueLooping = true;
	private SnapsObserver callBack;
	private TimeUtils.TimedObjectMinuteAggregator aggregator;
	private final long AYT_WAITTIME;
	private final int soTimeoutMSecs;
	private long connectionID;
	private long lastTime;
	public long timeSinceLastMessage() {
		return System.currentTimeMillis() - lastTime;
	}
	
	public TelnetConnection(long connectionID, SnapsObserver callBack, SnapsOtherConnectionDetails otherDetails) {
		this.connectionID = connectionID;
		this.callBack = callBack;
		if (otherDetails.shouldAggregate())
			aggregator =  new TimeUtils.TimedObjectMinuteAggregator(60 / otherDetails.aggregationMinutes);
		AYT_WAITTIME = otherDetails.AYT_WaitTime;
		soTimeoutMSecs = otherDetails.soTimeoutMSecs;
	}

	public void connect(ConnectionDetails conn) throws Exception {
		if (tc != null)
			return;
		tc = (TelnetClientWrapper) Class.forName("com.peldavia.sierrawireless.TelnetClientWrapperImpl").newInstance();
		try {
			tc.connect(conn.IPAddress, conn.port);
			tc.setKeepAlive(true);
			tc.setSoTimeout(soTimeoutMSecs);
		} catch (Exception ex) {
			// The failed client is dropped before rethrowing, so a later connect can try again.
			TelnetClientWrapper failed = tc;
			tc = null;
			try {
				failed.disconnect();
			} catch (Exception ignored) {
			}
			throw ex;
		}
		// Resets the flag in case an earlier disconnect cleared it.
		continueLooping = true;
		reader = new Thread(this, "snaps_" + conn.deviceID);
		reader.start();
	}

	public boolean connected(boolean queryRemote) {
		return queryRemote ? AYT() : (tc != null && tc.isConnected() && continueLooping);
	}

	private boolean AYT() {
		try {
			return tc.sendAYT(AYT_WAITTIME);
		}
		catch(Exception ex) {
			return false;
		}
	}
	
	public synchronized void disconnect() throws Exception {
		continueLooping = false;
		if (tc != null) {
			try {
				tc.disconnect();
			} finally {
				tc = null;
				// Placed in finally so the observer closes its files even if the client's
				// disconnect throws.
				callBack.disconnected();
			}
		}
		if (reader != null)
			reader.interrupt();
	}

	@Override
	public void run() {
		InputStream instr = tc.getInputStream();
		String lastLine = null;
		
    byte[] buff = new byte[1024];
    int ret_read = 0;
    CharPusher pusher = new CharPusher();
	  PelvitiaRecParser parser = new PelvitiaRecParser();

	  while(continueLooping) {
			try {
				ret_read = instr.read(buff);

				if (ret_read > 0) {
				  // Decodes the chunk with the platform default charset.
				  lastLine = new String(buff, 0, ret_read);
				  String line = pusher.push(lastLine);

				  if (line != null) {
						PelvitiaRec rec = parser.parse(line);
						// lastTime takes the record's own time, so timeSinceLastMessage is
						// measured from device time.
						lastTime = rec.getTime();
						callBack.receive(rec);
						// Checked again so that no list is sent once disconnect has begun.
						if (continueLooping && aggregator != null) {
							if (aggregator.push(rec)) {
								PelvitiaRecList aggregatedRecs = new PelvitiaRecList();
								// returnList fills recs, and its return value becomes the period
								// start.
								aggregatedRecs.startPeriod = aggregator.returnList(aggregatedRecs.recs);
								callBack.receive(aggregatedRecs);
							}
						}
				  }
				}
				else if (ret_read < 0) {
					continueLooping = false;
				}
			}
			catch(Exception ex) {
				// Errors other than a failed read do not end the loop. lastLine is the last raw chunk, not the full record.
				callBack.receiveError(lastLine, ex);
				// Timeouts are logged and reading continues.
				if (ex instanceof IOException && !(ex instanceof SocketTimeoutException))
					continueLooping = false;
			}
		}
		try {
			// If stop already disconnected, the client is null and the observer is not notified a
			// second time.
			disconnect();
		}
		catch(Exception ex) {
			callBack.receiveError(lastLine, ex);
		}
	}
}
