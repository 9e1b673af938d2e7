/*
 * Stand-in for the mail host: a real SMTP + POP3 server (GreenMail, from Maven Central) on 127.0.0.1.
 * The polling system's mailers (com.wellalin.sendemail) send through its SMTP port; mutt is pointed at
 * it by `set smtp_url=smtp://127.0.0.1:<port>/`; a POP3 client reads a user's mailbox.
 *
 * Command line: standins.MailServer <smtpPort> <pop3Port> [login:password[:email] ...]
 *   Port 0 takes a free port. Each login:password[:email] creates a user with a mailbox (email defaults
 *   to login@localhost); mail to any other address is kept too, in a mailbox made on arrival. It prints
 *   the ports, then one line per message received (per mailbox), and runs until it is killed.
 * In tests: MailServer server = MailServer.start(0, 0); server.addUser(email, login, password);
 *   server.smtpPort(), server.pop3Port(), server.messages() (what arrived), server.stop().
 */
package standins;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailServer {

    private final GreenMail greenMail;

    private MailServer(GreenMail greenMail) {
        this.greenMail = greenMail;
    }

    /** Starts SMTP and POP3 on 127.0.0.1; port 0 takes a free port. */
    public static MailServer start(int smtpPort, int pop3Port) {
        GreenMail greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(pop3Port, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
        greenMail.start();
        return new MailServer(greenMail);
    }

    /** Creates a user with a mailbox: it logs in (SMTP AUTH, POP3) with login and password. */
    public GreenMailUser addUser(String email, String login, String password) {
        return greenMail.setUser(email, login, password);
    }

    public int smtpPort() {
        return greenMail.getSmtp().getPort();
    }

    public int pop3Port() {
        return greenMail.getPop3().getPort();
    }

    /** Every message received so far, in every mailbox (one copy per recipient). */
    public MimeMessage[] messages() {
        return greenMail.getReceivedMessages();
    }

    /** Waits up to timeoutMillis until count messages have been received in all. */
    public boolean waitForMessages(long timeoutMillis, int count) {
        return greenMail.waitForIncomingEmail(timeoutMillis, count);
    }

    public GreenMail greenMail() {
        return greenMail;
    }

    public void stop() {
        greenMail.stop();
    }

    /** One line: from, to, subject, the names of the attached files and the text. */
    public static String describe(MimeMessage message) throws Exception {
        return "from " + Arrays.toString(message.getFrom()) + " to " + Arrays.toString(message.getAllRecipients())
                + " subject \"" + message.getSubject() + "\" attachments " + attachmentNames(message)
                + " text \"" + text(message).trim() + "\"";
    }

    /** The message's text: its first plain-text part that is not an attached file. */
    public static String text(Part part) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                String text = text(multipart.getBodyPart(i));
                if (!text.isEmpty()) {
                    return text;
                }
            }
        } else if (part.isMimeType("text/plain") && part.getFileName() == null) {
            return part.getContent().toString();
        }
        return "";
    }

    /** The file names of the message's attached parts. */
    public static List<String> attachmentNames(Part part) throws Exception {
        List<String> names = new ArrayList<>();
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                names.addAll(attachmentNames(multipart.getBodyPart(i)));
            }
        } else if (part.getFileName() != null) {
            names.add(part.getFileName());
        }
        return names;
    }

    public static void main(String[] args) throws Exception {
        MailServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        for (int i = 2; i < args.length; i++) {
            String[] user = args[i].split(":", 3);
            String email = user.length > 2 ? user[2] : user[0] + "@localhost";
            server.addUser(email, user[0], user[1]);
            System.out.println("user " + user[0] + " <" + email + ">");
        }
        System.out.println("SMTP on 127.0.0.1:" + server.smtpPort() + ", POP3 on 127.0.0.1:" + server.pop3Port());
        // The highest message uid printed per mailbox: uids grow as mail arrives and stay when a
        // POP client deletes mail, so each message is printed once.
        Map<String, Long> seen = new HashMap<>();
        while (true) {
            for (GreenMailUser user : server.greenMail.getUserManager().listUser()) {
                List<StoredMessage> inbox = server.greenMail.getManagers().getImapHostManager().getInbox(user).getMessages();
                for (StoredMessage message : inbox) {
                    if (message.getUid() > seen.getOrDefault(user.getEmail(), 0L)) {
                        System.out.println("received for " + user.getEmail() + ": " + describe(message.getMimeMessage()));
                        seen.put(user.getEmail(), message.getUid());
                    }
                }
            }
            Thread.sleep(200);
        }
    }
}
