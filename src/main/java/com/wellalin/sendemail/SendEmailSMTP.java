/*
 * Delivers the report over SMTP with JavaMail. `otherConfig` is split on '|' into host and port,
 * optionally followed by user and password. Those fields set the session properties and, when
 * credentials are given, an `Authenticator`. The message gets TO and optional BCC recipients, a
 * high-priority header, a text body and an optional file attachment in one multipart.
 * `sendPollingMessage` takes the same path with no attachment.
 */
package com.wellalin.sendemail;

import com.sun.mail.smtp.SMTPMessage;
import com.vaultagemedia.io.StringTool;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class SendEmailSMTP extends SendEmail {
        // otherConfig format: host|port or host|port|user|password

    @Override
    protected String    getEmailAddressDelim() { return ","; }

    @Override
    public void sendPollingResult(String message, File log) throws Exception {
        sendPollingResult(subject, message, log);
    }

    public void sendPollingResult(String subject, String message, File log) throws Exception {
        // "mail.local|25" gives two fields and no auth; "mail.local|587|u|p" gives four and auth
        // on. Exactly three fields throws `ArrayIndexOutOfBoundsException` at `params[3]`.
        String[] params = StringTool.split(otherConfig, '|');

        Properties props = new Properties();
        props.put("mail.smtp.host"    , params[0]);
        props.put("mail.smtp.auth"    , Boolean.toString(params.length > 2));
        // A non-numeric port throws `NumberFormatException` before any session is created.
        props.put("mail.smtp.port"    , Integer.parseInt(params[1]));

        Session session;
        if (params.length > 2) {
            final String username = params[2];
            final String password = params[3];
            // The anonymous `Authenticator` hands over the captured user and password when the
            // server asks; it is consulted because `mail.smtp.auth` is true on this branch.
            session = Session.getInstance(props, new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            });
        } else {
            session = Session.getInstance(props);
        }
        Multipart multipart = new MimeMultipart();
        SMTPMessage msg = new SMTPMessage(session);
        msg.setFrom(new InternetAddress(FROM));
        msg.setRecipients(Message.RecipientType.TO, super.getToEmails());
        if (super.hasBCCList()) {
            msg.setRecipients(Message.RecipientType.BCC, super.getBCCEmails());
        }
        msg.setSubject(subject);
        // X-Priority 1 is the highest priority level that mail clients show.
        msg.setHeader("X-Priority", "1");

        BodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setText(message);
        multipart.addBodyPart(messageBodyPart);

        if (log != null) {
            messageBodyPart = new MimeBodyPart();
            DataSource source = new FileDataSource(log);
            messageBodyPart.setDataHandler(new DataHandler(source));
            // The attachment is named after the log file's own name; the file is read only when
            // the message is written out during `send`.
            messageBodyPart.setFileName(log.getName());
            multipart.addBodyPart(messageBodyPart);
        }

        msg.setContent(multipart);
        // `Transport.send` connects with the session's properties, sends, and closes; any failure
        // propagates to the caller.
        Transport.send(msg);
    }

    @Override
    public void sendPollingMessage(String subject, String message) throws Exception {
        sendPollingResult(subject, message, null);
    }
}
