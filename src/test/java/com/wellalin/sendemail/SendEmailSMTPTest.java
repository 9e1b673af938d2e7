/*
 * Sends through a local mail server three times with one SendEmailSMTP, calling init before each
 * send to switch between no login, the right password and a wrong one. Only the first two messages
 * arrive, in the order they were sent.
 */
package com.wellalin.sendemail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.mail.AuthenticationFailedException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standins.MailServer;

/** email.config is host|port (no login) or host|port|user|password (SMTP AUTH). */
@Timeout(30)
class SendEmailSMTPTest {

	@Test
	void sendsWithoutLoginOrWithTheUsersPassword() throws Exception {
		MailServer mail = MailServer.start(0, 0);
		try {
			mail.addUser("tps@localhost", "tps", "secret");
			SendEmailSMTP mailer = new SendEmailSMTP();

			// init can be called again on the same object, and each send uses the config from the
			// latest call.
			mailer.init("ops@localhost", "127.0.0.1|" + mail.smtpPort());
			mailer.sendPollingMessage("no login", "text");
			mailer.init("ops@localhost", "127.0.0.1|" + mail.smtpPort() + "|tps|secret");
			mailer.sendPollingMessage("with login", "text");
			mailer.init("ops@localhost", "127.0.0.1|" + mail.smtpPort() + "|tps|wrong");
			// The wrong password fails at send time, not at init, and the exception propagates to
			// the caller.
			assertThrows(AuthenticationFailedException.class, () -> mailer.sendPollingMessage("wrong password", "text"));

			assertEquals(2, mail.messages().length);
			assertEquals("no login", mail.messages()[0].getSubject());
			assertEquals("with login", mail.messages()[1].getSubject());
		} finally {
			mail.stop();
		}
	}
}
