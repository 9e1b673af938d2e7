/*
 * Runs one download poll for a logger. It connects, asks for the waiting data files, and retrieves
 * each one into files named by the connection's filename convention, using a quickpoll subfolder
 * when quick polling. Progress goes to the callback as CONNECTING, FILES, RETRIEVING and RETRIEVED
 * events, and a socket timeout during a retrieval leads to a reconnect and a limited retry. After
 * the logger is disconnected, the downloaded files that exist are posted to the trafficserver
 * poster, the relay poster or both, chosen by the entry's post destination, and the run ends with
 * pollingEnded and the entry marked completed or failed.
 */
package com.wellalin.pollingsystem;

import com.wellalin.pollingsystem.db.EnumAutoPollAction;
import com.wellalin.pollingsystem.db.LoggerRec;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Downloads the waiting data files from a logger and posts them to the configured destination(s).
 */
public class TrafficLoggerPollingSystemDownloadThread extends TrafficLoggerPollingSystemThread {
	/**
	 * Used when the post destination is trafficserver or ts_and_relay.
	 */
	private final PollingFilePosting postResultToTS;
	/**
	 * Used when the post destination is geocounts_relay or ts_and_relay.
	 */
	private final PollingFilePosting postResultToRelay;
	/**
	 * Caps the reconnections made after socket timeouts, counted over the whole run rather than
	 * per file; the first connect is not counted.
	 */
	private final int MAX_CONNECTION_ATTEMPTS;
	/**
	 * Passed to getDataFilesWaiting and retrieveData, and sends the landed files to quickpoll
	 * subfolders.
	 */
	private final boolean quickPoll;
	
	public TrafficLoggerPollingSystemDownloadThread(TrafficLoggerPollingSystemConfig config, PollingFilePosting uplink, PollingFilePosting relay, DeviceInteractiveConnection conn, TrafficLoggerPollingSystem.TrafficLoggerPollingSystemCallBack callback, boolean quickPoll, int callID) {
		super(conn, callback, callID);
		MAX_CONNECTION_ATTEMPTS = config.numberOfConnectionAttemptsPerTry;
		this.quickPoll = quickPoll;
		this.postResultToTS = uplink;
		this.postResultToRelay = relay;
	}
		
	@Override
	public void run() {
		// Collects every landed file that exists after a successful retrieval; the finally posts
		// them even when a later file failed.
		ArrayList<File> allFilesReturned = new ArrayList<File>();
		boolean endedNormally = true;
		int reconnectionAttempts = 0;
		boolean firstAttemptForFile = true;
		try {
			// firstly lets get connected, if we cant thats not good
			callback.pollingEvent(this, TrafficLoggerPollingSystem.PollingEvents.CONNECTING, null, null);
			
			TrafficLogger logger = super.connection.getLogger();
			
			logger.connect(super.connection.getEntry());
			try {
				TrafficLoggerDataFile[] loggerDataFiles = logger.getDataFilesWaiting(quickPoll);
				callback.pollingEvent(this, TrafficLoggerPollingSystem.PollingEvents.FILES, loggerDataFiles.length, null);
					
				for (int i = 0; i < loggerDataFiles.length; i++) {
					PollingFilenameConvention pfc = super.connection.getFilenameConvention();
					// first check to see if a landed file exists, if it does move it out of the way
					int numberOfLandedFiles = loggerDataFiles[i].numberOfLandedFiles();
					// One data file can land as several files, one per index; with zero, nothing
					// is named and retrieveData gets an empty array.
					TrafficLoggerPollingSystemDownloadFile filesReturned[] = new TrafficLoggerPollingSystemDownloadFile[numberOfLandedFiles];
					// we may need to store files in a separate quick poll folder
					File destinationFolder = (quickPoll) ? new File(super.connection.getEntry().getDestinationFolder(), "quickpoll") : super.connection.getEntry().getDestinationFolder();
					File tempDestinationFolder = (quickPoll) ? new File(super.connection.getEntry().getTempDestinationFolder(), "quickpoll") : super.connection.getEntry().getTempDestinationFolder();
					// get the data file names
					for (int idx = 0; idx < filesReturned.length; idx++) {
						// The convention builds each name from the entry, the data file and the
						// index.
						String newLandedFilename = pfc.format(super.connection.getEntry(), loggerDataFiles[i], idx);
						filesReturned[idx] = new TrafficLoggerPollingSystemDownloadFile(destinationFolder, tempDestinationFolder, newLandedFilename);
						// make sure the destination folder exists
						filesReturned[idx].mkdirs();
						// if file exists then move it away when the convention asks for it
						if (filesReturned[idx].getDownloadFile().exists()) {
							// When the convention does not ask for a move, the existing file is
							// left where it is.
							if (pfc.moveFileIfExists()) {
								pfc.moveFile(filesReturned[idx].getDownloadFile());
							}
						}
					}
					
					callback.pollingEvent(this, TrafficLoggerPollingSystem.PollingEvents.RETRIEVING, loggerDataFiles[i].getName(), null);
					
					// Holds the start and end times so the elapsed seconds can be worked out after
					// the retrieval.
					long[] startEndTime = new long[]{System.currentTimeMillis(), 0};
					
					try {
						boolean deleteAfterDownload = super.connection.getEntry().getConnectionDetails().deleteAfterAutopPollDownload;
						
						logger.retrieveData(loggerDataFiles[i], filesReturned, super.connection.getEntry().downloadFormat, quickPoll, deleteAfterDownload, callback.newMeter(connection));
						
						startEndTime[1] = System.currentTimeMillis();
						
						StringBuilder retrievedmsg = new StringBuilder(loggerDataFiles[i].getName());
						retrievedmsg.append(':');
						retrievedmsg.append(loggerDataFiles[i].size());
						retrievedmsg.append(':');
						int totalDownloadedSize = 0;
						for (int idx = 0; idx < filesReturned.length; idx++)
							totalDownloadedSize += filesReturned[idx].getDownloadFile().length();
						retrievedmsg.append(totalDownloadedSize);
						retrievedmsg.append(':');
						// Integer division truncates, so a retrieval taking 2500 ms reports 2; the
						// message reads name:size:total downloaded:seconds.
						retrievedmsg.append((startEndTime[1]-startEndTime[0])/1000);
						
						// Sets the callback's shared dataFile before the RETRIEVED event, which
						// also carries the landed files.
						callback.dataFile = loggerDataFiles[i];
						callback.pollingEvent(this,TrafficLoggerPollingSystem.PollingEvents.RETRIEVED,retrievedmsg.toString(), filesReturned);
						// Resetting here is the only way a later file gets a retry after a
						// timeout.
						firstAttemptForFile = true;
						// add these files to the messager
						for (TrafficLoggerPollingSystemDownloadFile f : filesReturned)
							if (f.getDownloadFile().exists())
								allFilesReturned.add(f.getDownloadFile());
					}
					catch (SocketTimeoutException se) {
						// reconnect and retry the current file once, until the reconnection limit is reached
						if(reconnectionAttempts >= MAX_CONNECTION_ATTEMPTS) {
							// The rethrow reaches the outer catch, after the inner finally has
							// disconnected.
							throw se;
						}
						else {
							callback.pollingEvent(this, TrafficLoggerPollingSystem.PollingEvents.CONNECTION_LOST, "Attempt reconnect " + (reconnectionAttempts + 1), null);
							logger.connect(super.connection.getEntry());
							if (firstAttemptForFile) {
								firstAttemptForFile = false;
								// Stepping i back makes the loop retry the same file. On a second
								// timeout the flag is already false, so the loop moves on to the
								// next file. For example, with a limit of 2: file 0 times out and
								// is retried (count 1), times out again and is skipped (count 2),
								// then a timeout on file 1 rethrows.
								i--;
							}
							reconnectionAttempts++;
						}
					}
				}
			}
			finally {
				// Runs on success and on any exception, so the logger is disconnected before
				// posting starts.
				super.connection.getLogger().disconnect();
			}

		}
		catch (Exception ex) {
			// Clearing the flag stops the finally from also reporting a normal end.
			endedNormally = false;
			callback.pollingEnded(this, EnumAutoPollAction.download, ex);
			super.connection.getEntry().failedToComplete(ex);
		}
		finally {
			// Posting runs whether or not the poll failed, so files fetched before an error are
			// still sent.
			if (allFilesReturned.size() > 0) {
				File[] fileArray = new File[allFilesReturned.size()];
				allFilesReturned.toArray(fileArray);
				int pfResult = 0;
				// Only these three destinations post anything; any other value sends nothing.
				if (super.connection.getEntry().getPostDestination() == LoggerRec.PostDestination.trafficserver)
					pfResult = postFiles(postResultToTS, fileArray);
				else
					if (super.connection.getEntry().getPostDestination() == LoggerRec.PostDestination.geocounts_relay)
						pfResult = postFiles(postResultToRelay, fileArray);
					else
						if (super.connection.getEntry().getPostDestination() == LoggerRec.PostDestination.ts_and_relay) {
							pfResult += postFiles(postResultToTS, fileArray);
							pfResult += postFiles(postResultToRelay, fileArray);
						}
			}
			
			if (endedNormally) {
				callback.pollingEnded(this, EnumAutoPollAction.download, null);
				super.connection.getEntry().completedNormally();
			}
		}
	}

	// returns 0 when posted, 3 when the poster is not ready, 4 when the entry lacks the destination details
	private int postFiles(PollingFilePosting postResult, File[] _filesReturned) {
		// A null or not-ready poster gives 3 without sending.
		if (postResult != null && postResult.ready()) {
			if (super.connection.getEntry().getPostDestination() == LoggerRec.PostDestination.trafficserver) {
				// For ts_and_relay neither detail check runs.
				boolean connectionDetailsOK = (super.connection.getEntry().service != null && super.connection.getEntry().ds_name != null);
				if (!connectionDetailsOK) {
					return 4;
				}
			} else {
				if (super.connection.getEntry().getPostDestination() == LoggerRec.PostDestination.geocounts_relay) {
					boolean connectionDetailsOK = (super.connection.getEntry().relay_id != null && super.connection.getEntry().supplychain != null);
					if (!connectionDetailsOK) {
						return 4;
					}
				}
			}
			PollingFilePosting.PostingActivityCallBack lg = new UplinkEventLoggerAdapter(this, super.callback);
			File f = null;
			// The unsubfoldered destination folder is passed only when the convention has an
			// offset; otherwise null is passed.
			if (super.connection.getFilenameConvention().hasOffset())
				f = super.connection.getEntry().getDestinationFolder();
			postResult.sendFiles(super.connection.getEntry(), super.getCallID(), f, _filesReturned, lg);
		}
		else
			return 3;
		
		return 0;
	}
	
	@Override
	public String toString() {
		// Reports the entry's device ID, while the base class names the thread after the entry's
		// toString.
		return this.connection.getEntry().getDeviceID();
	}

	/**
	 * Forwards posting events to the polling callback.
	 */
	private static class UplinkEventLoggerAdapter implements PollingFilePosting.PostingActivityCallBack {
		private final TrafficLoggerPollingSystemThread thread;
		private final TrafficLoggerPollingSystem.TrafficLoggerPollingSystemCallBack cb;
		
		public UplinkEventLoggerAdapter(TrafficLoggerPollingSystemThread t, TrafficLoggerPollingSystem.TrafficLoggerPollingSystemCallBack cb) {
			this.thread = t;
			this.cb = cb;
		}
		
		@Override
		public void pollingEvent(String actionID, Object info) {
			// Tags each posting event with this thread's entry and call ID.
			cb.pollingEvent(thread.getEntry(), thread.getCallID(), actionID, info, null);
		}
	}
}
