/*
 * Carries out the polling system's FTP messages on one Apache Commons Net client: connect opens
 * the session and optionally logs in, and sendMessage maps list, change-directory, download and
 * delete messages onto ls, cd, get and rm. Listings come back as PlainFTPFile entries, the other
 * operations as a true FTPBooleanMessage, and failures as exceptions. connect must run first,
 * since get reads the connection details it stores.
 */
package com.wellalin.ftp.polling;

import com.wellalin.pollingsystem.TrafficLoggerConnection;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.wimshot.ConnectionDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;

public class TrafficLoggerFTPConnection extends TrafficLoggerConnection implements FTPConnection {

	/**
	 * Shared by all operations, so a cd changes where later relative paths in ls, get and rm
	 * resolve.
	 */
	private final FTPClient ftp = new FTPClient();
	
	private ConnectionDetails conn; //local reference

	@Override
	public void connect(ConnectionDetails conn) throws TrafficLoggerConnectionException {
		this.conn = conn;
		try {
			// set default port here if necessary, so Apache client connects to the correct place
			if (conn.port != 21 && conn.port>0) ftp.setDefaultPort(conn.port);
			
			// A configured port of 21, zero or below leaves the client's default of 21, while 2121
			// makes it connect on 2121.
			ftp.connect(conn.IPAddress);
			if ( conn.userName != null && conn.userName.trim().length()>0 ) {
				boolean res = ftp.login(conn.userName, conn.password);
				// A refused login becomes OTHER_PROBLEM with the server's reply text, while
				// network failures in the catch below become HOST_NOT_ALIVE.
				if (!res) throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.OTHER_PROBLEM, conn, new Exception( ftp.getReplyString() ));
			}
		} catch (IOException ioe) {
			throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.HOST_NOT_ALIVE, conn, ioe);
		}
	}
	@Override
	public void disConnect() throws Exception {
		ftp.disconnect();		
	}
	@Override
	public TrafficLoggerMessage sendMessage(TrafficLoggerMessage message, long timeOut) throws Exception {
		// The cast runs before any type check, so a message that is not an FTPTrafficLoggerMessage
		// fails here, and an FTP message of none of the four handled kinds returns null.
		FTPTrafficLoggerMessage ftpMessage = (FTPTrafficLoggerMessage)message;
		TrafficLoggerMessage result = null;		
		if (message instanceof FTPLSTrafficLoggerMessage) {
			List<LSTrafficLoggerMessage> files = ls(ftpMessage.getParam());
			FTPLSTrafficLoggerMessage res = new FTPLSTrafficLoggerMessage(ftpMessage.getParam());
			res.setResponse(files);
			result = res;
		} else if (message instanceof FTPCDTrafficLoggerMessage) {
			cd(ftpMessage.getParam());
			result = new FTPBooleanMessage(true);
		} else if (message instanceof FTPDownloadTrafficLoggerMessage) {
			FTPDownloadTrafficLoggerMessage msg = (FTPDownloadTrafficLoggerMessage)message;
			get(ftpMessage.getParam(), msg.getDest());
			result = new FTPBooleanMessage(true);
		} else if (message instanceof FTPDeleteTrafficLoggerMessage) {
			rm(ftpMessage.getParam());
			result = new FTPBooleanMessage(true);
		} 
		return result;
	}
	@Override
	public TrafficLoggerMessage createResponse() {
		return null;
	}
	@Override
	public boolean connected() {
		return ftp!=null && ftp.isConnected();
	}
	@Override
	public void cd(String dir) throws Exception {
		boolean result = ftp.changeWorkingDirectory(dir);
		if (!result) throwEx("cd", dir);
	}
	@Override
	public void get(String fullPathToRemoteFile, File dest) throws Exception {
		final FileOutputStream fos = new FileOutputStream(dest);
		// The catch also sees the exception from throwEx on a refused transfer, so any failed
		// download deletes the partial dest in finally, after the stream is closed.
		boolean downloadFail = false;
		try {
			// Without the flag the client keeps its current file type, which for Apache's client
			// starts as ASCII.
			if (conn.binaryTransferMode) ftp.setFileType(FTP.BINARY_FILE_TYPE);
			if (!ftp.retrieveFile(fullPathToRemoteFile, fos)) throwEx("get", fullPathToRemoteFile);
		} catch (Exception e) {
			downloadFail = true;
			throw e;
		} finally {
			fos.flush();
			fos.close();
			if (downloadFail && dest.exists()) dest.delete();		
		}
	}
	@Override
	public void rm(String pathname) throws Exception {
		boolean result = ftp.deleteFile( pathname );
		if (!result) throwEx("delete", pathname);		
	}
	private void throwEx(String op, String pathname) throws Exception {
		throw new Exception( "Cannot " + op + ": " + pathname );
	}
	@Override
	public List<LSTrafficLoggerMessage> ls(final String dir) throws Exception {		
		final ArrayList<LSTrafficLoggerMessage> result = new ArrayList<LSTrafficLoggerMessage>();
		final FTPListParseEngine engine = ftp.initiateListParsing(dir);
		while (engine.hasNext()) {
			// Reads the listing up to 25 entries at a time; entries the parser could not read come
			// back as null and are skipped.
			final FTPFile[] files = engine.getNext(25);  // do batches of 25
			for (FTPFile f : files) {
				if (f != null) result.add( new PlainFTPFile(f) );
			}
		}
		return result;
	}
	public class PlainFTPFile implements LSTrafficLoggerMessage {
		private final FTPFile f;
		private PlainFTPFile(FTPFile file) {
			f = file;
		}
		@Override
		public String getName() {
			return f.getName();
		}

		@Override
		public boolean isDir() {
			return f.isDirectory();
		}

		@Override
		public long size() {
			return f.getSize();
		}

		@Override
		public long getModifyDate() {
			try {
				// A missing timestamp makes this call throw, and 0 is returned instead.
				return f.getTimestamp().getTimeInMillis();
			} catch (Exception ex) {
				return 0;
			}
		}
	}
}
