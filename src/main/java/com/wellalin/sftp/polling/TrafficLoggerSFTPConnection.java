/*
 * Adapts a JSch SFTP channel to the FTP-style connection interface. `connect` opens an SSH
 * session, authenticates with a key file or a password, and opens an sftp channel. `sendMessage`
 * then maps list, change-directory, download and delete messages to the matching channel calls.
 * `session` and `sftp` are shared state: every operation needs a prior successful `connect`, and a
 * failed one leaves both fields null.
 */
package com.wellalin.sftp.polling;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.wellalin.ftp.polling.FTPBooleanMessage;
import com.wellalin.ftp.polling.FTPCDTrafficLoggerMessage;
import com.wellalin.ftp.polling.FTPConnection;
import com.wellalin.ftp.polling.FTPDeleteTrafficLoggerMessage;
import com.wellalin.ftp.polling.FTPDownloadTrafficLoggerMessage;
import com.wellalin.ftp.polling.FTPLSTrafficLoggerMessage;
import com.wellalin.ftp.polling.FTPTrafficLoggerMessage;
import com.wellalin.ftp.polling.LSTrafficLoggerMessage;
import com.wellalin.pollingsystem.TPSHttpUtils;
import com.wellalin.pollingsystem.TrafficLoggerConnection;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.wimshot.ConnectionDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class  TrafficLoggerSFTPConnection
	extends TrafficLoggerConnection 
	implements FTPConnection		 {
	/**
	 * In milliseconds, so the server-alive interval is 60 seconds.
	 */
	private static final int KEEP_ALIVE=1000*60;

	private Session	  session;
	private ChannelSftp sftp;

	@Override
	public void	connect(ConnectionDetails conn) 
		throws TrafficLoggerConnectionException {
		try {
			connect(conn.IPAddress, conn.port, conn.userName, conn.password, conn.privateKeyFile);
		} catch (Exception e) {
			// Every failure, including authentication errors, is reported with the
			// `HOST_NOT_LISTENING` id.
			throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.HOST_NOT_LISTENING, conn, e);
		}
	}
	public void	connect(String IPAddress, int port, String userName, String password, File privateKey) 
		throws Exception {
		JSch	jSch	= new JSch();
		Properties	config = new Properties();

		config.put	("StrictHostKeyChecking", "no");
		
		JSch.setConfig("server_host_key",JSch.getConfig("server_host_key")+",ssh-rsa,ssh-dss");
		JSch.setConfig("PubkeyAcceptedAlgorithms",JSch.getConfig("PubkeyAcceptedAlgorithms")+",ssh-rsa,ssh-dss");
		
		session = jSch.getSession(userName, IPAddress, port);
		session.setServerAliveInterval(KEEP_ALIVE);
		session.setConfig(config);

		TPSHttpUtils httputils = TPSHttpUtils.newTPSHttpUtils();
		if (httputils.useTheProxyForDeviceConnections() == true) {
			// no proxy support for SFTP connections
		}
		
		try {
			// An existing key file takes precedence, and the password then serves as its
			// passphrase; otherwise the password is used for plain login.
			if (privateKey != null && privateKey.exists()) {
				if (password != null) {
					jSch.addIdentity(privateKey.getAbsolutePath(), password);
				} else {
					jSch.addIdentity(privateKey.getAbsolutePath());
				}
			} else {
				session.setPassword(password);
			}
			session.connect();
			
			Channel channel = session.openChannel		("sftp");
			sftp	  	= (ChannelSftp)channel;
			sftp.connect();
		} catch (Exception e) {
			e.printStackTrace();
			// Both fields are cleared so `connected()` reports false, and the original exception
			// is rethrown.
			session	= null;
			sftp	  	=  null;
			throw e;
		}
    }
	
	@Override
	public void	disConnect	() 
		throws Exception {
		// The session is closed in `finally`, so it is released even if closing the channel
		// throws.
		try {
			if (sftp != null) sftp .disconnect();		
		} finally {
			if (session != null) session.disconnect();
		}
	}
	
	@Override
	public TrafficLoggerMessage sendMessage(TrafficLoggerMessage message, long timeOut) 
		throws Exception {
	
	  	// A non-FTP message fails this cast. An unrecognised FTP message type returns null, and so
	  	// does a download, which sets no result.
	  	FTPTrafficLoggerMessage sftpM = (FTPTrafficLoggerMessage)message;
	  	TrafficLoggerMessage result = null;
		if 	(message instanceof FTPLSTrafficLoggerMessage) {
			List<LSTrafficLoggerMessage> files = ls(sftpM.getParam());
            FTPLSTrafficLoggerMessage res = new FTPLSTrafficLoggerMessage("");
            res.setResponse(files);
			result = res;
  		} else if (message instanceof FTPCDTrafficLoggerMessage) {
			cd				(sftpM.getParam());
			result = new FTPBooleanMessage(true);
  		} else if (message instanceof FTPDownloadTrafficLoggerMessage) {
			FTPDownloadTrafficLoggerMessage msg = (FTPDownloadTrafficLoggerMessage)message;
			get				(sftpM.getParam(), msg.getDest());
  		} else if	(message instanceof FTPDeleteTrafficLoggerMessage) {
			rm				(sftpM.getParam());
			result = new FTPBooleanMessage(true);
  		}
  		
		return result;
	}

	@Override
	public TrafficLoggerMessage createResponse() {
		return null;
	}


	@Override
	public boolean 	connected() {
		return sftp != null && sftp.isConnected();
	}

    @Override
    public void    get(String fullPathToRemoteFile, File storage) throws Exception {
       // Creates or truncates the local file; the stream is closed even if the transfer fails,
       // which can leave a partial file.
       OutputStream dst = new FileOutputStream(storage);
       try {
           sftp.get(fullPathToRemoteFile ,dst);
       } finally {
           dst.flush();
           dst.close();
       }
	}
	
	@Override
	public void	cd(String rootOffset) 
		throws Exception {
		sftp.cd(rootOffset);
	}

	@Override
	public void	rm(String pathname) 
		throws Exception {
		sftp.rm(pathname);
	}

	@Override
	public List<LSTrafficLoggerMessage>		ls(String at) throws Exception {
		Vector lsResult = sftp.ls(at);					
		ArrayList<LSTrafficLoggerMessage> result = new ArrayList<LSTrafficLoggerMessage>();
		for (int idx = 0; idx < lsResult.size(); idx++) {
			result.add(new SFTPFile(((ChannelSftp.LsEntry)lsResult.get(idx))));
		}

		return result;
	  }

	/**
	 * Wraps one listing entry as a file record; the private constructor means only `ls` creates
	 * these.
	 */
	public class  SFTPFile implements LSTrafficLoggerMessage {
		private final ChannelSftp.LsEntry	e;
		
		private SFTPFile	(ChannelSftp.LsEntry entry) {
			e = entry;
		}
	
		@Override
		public String getName() {
			return e.getFilename();
		}

		@Override
		public boolean isDir() {
			return e.getAttrs().isDir();
		}
	
		@Override
		public long size() {
			return e.getAttrs().getSize();
		}
	    @Override
	    public long getModifyDate() {
            // The int seconds value is widened by the long literal, so 1 becomes 1000 milliseconds
            // with no int overflow.
            return e.getAttrs().getMTime()*1000l;
	    }
	}
}
