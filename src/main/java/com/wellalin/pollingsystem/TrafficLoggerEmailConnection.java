/*
 * Opens a POP3 session on connect and keeps the session, store and INBOX open for the later calls.
 * EmailLogger, through a subclass, lists messages with getMessages, identifies them across
 * sessions with getUID, and answers each through reply, which uses the same session for SMTP.
 * disConnect closes the inbox with expunge, so deletions flagged in between reach the server then.
 * sendMessage and createResponse exchange nothing. getMessages and getUID need a successful
 * connect first.
 */
package com.wellalin.pollingsystem;

import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3Store;
import com.wellalin.pollingsystem.email.EmailConnectionDetails;
import com.wellalin.wimshot.ConnectionDetails;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;

/**
 * The connection of an email entry: its POP mailbox (INBOX), read through javax.mail, and its
 * SMTP server, through which the answers go back. The POP server is "host" or "host:port".
 */
public class TrafficLoggerEmailConnection extends TrafficLoggerConnection {

	private EmailConnectionDetails conn; //local reference
	private Session session;
	private Store store;
	private Folder inbox;

	@Override
	public void connect(ConnectionDetails details) throws TrafficLoggerConnectionException {
		conn = (EmailConnectionDetails) details;
		Properties props = new Properties();
		// One limit from the details, in milliseconds, applies to connecting and reading on both
		// POP3 and SMTP.
		String timeout = Long.toString(conn.maxWaitTimeMSecs);
		props.put("mail.pop3.connectiontimeout", timeout);
		props.put("mail.pop3.timeout", timeout);
		props.put("mail.smtp.connectiontimeout", timeout);
		props.put("mail.smtp.timeout", timeout);
		// SMTP authentication is asked for only when an SMTP user name is set.
		props.put("mail.smtp.auth", Boolean.toString(conn.smtpUserName != null));
		// javax.mail's own POP3 store, also where Jakarta Mail (beside GreenMail in the tests) is on
		// the class path and lists its own.
		props.put("mail.pop3.class", POP3Store.class.getName());
		session = Session.getInstance(props);
		String host = conn.popServer;
		// A port of -1 leaves javax.mail to use the protocol's default port.
		int port = -1;
		int colon = host == null ? -1 : host.lastIndexOf(':');
		// Example: "host:995" gives host "host" and port 995. Requiring colon > 0 keeps a value
		// starting with a colon whole. A non-numeric port throws NumberFormatException, not the
		// connection exception.
		if (colon > 0) {
			port = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}
		try {
			store = session.getStore("pop3");
			store.connect(host, port, conn.popUserName, conn.popPassword);
			inbox = store.getFolder("INBOX");
			// Read-write, so the deletion flags set later are applied when disConnect closes the
			// folder.
			inbox.open(Folder.READ_WRITE);
		} catch (AuthenticationFailedException afe) {
			// A refused login is reported as OTHER_PROBLEM; any other messaging failure counts as
			// HOST_NOT_ALIVE.
			throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.OTHER_PROBLEM, conn, afe);
		} catch (MessagingException me) {
			throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.HOST_NOT_ALIVE, conn, me);
		}
	}

	/**
	 * Closes the mailbox; messages flagged deleted are removed from the server now.
	 */
	@Override
	public void disConnect() throws Exception {
		if (inbox != null && inbox.isOpen())
			inbox.close(true);
		if (store != null)
			store.close();
	}

	/**
	 * The mailbox is read with getMessages; no logger messages are exchanged.
	 */
	@Override
	public TrafficLoggerMessage sendMessage(TrafficLoggerMessage message, long timeOut) throws Exception {
		return null;
	}

	@Override
	public TrafficLoggerMessage createResponse() {
		return null;
	}

	@Override
	public boolean connected() {
		return store != null && store.isConnected();
	}

	/**
	 * The messages waiting in the mailbox, numbered from 1 in this session.
	 */
	public Message[] getMessages() throws MessagingException {
		// Throws NullPointerException if connect has not succeeded.
		return inbox.getMessages();
	}

	/**
	 * The server's unique id of the message (POP3 UIDL), the same in every session.
	 */
	public String getUID(Message message) throws MessagingException {
		// The cast holds because mail.pop3.class forces javax.mail's POP3Store, whose folders are
		// POP3Folder.
		return ((POP3Folder) inbox).getUID(message);
	}

	/**
	 * Answers the sender of the message through the SMTP server, from the address it was sent to.
	 */
	public void reply(Message message, String body) throws MessagingException {
		// reply(false) addresses the original sender only, not the other recipients.
		Message answer = message.reply(false);
		// The first recipient of the message becomes the sender of the answer.
		answer.setFrom(message.getAllRecipients()[0]);
		answer.setText(body);
		// A new transport is opened per reply and closed in finally, even when sending fails.
		Transport transport = session.getTransport("smtp");
		transport.connect(conn.smtpServer, conn.smtpPort, conn.smtpUserName, conn.smtpPassword);
		try {
			transport.sendMessage(answer, answer.getAllRecipients());
		} finally {
			transport.close();
		}
	}
}
