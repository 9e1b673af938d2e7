/*
 * Builds polling-report emails for subclasses that know how to deliver them. The constructor fixes
 * a subject from the local host name and the current date. `init` then stores the recipient lists,
 * split on commas, and a transport-specific config string. Subclasses read the lists back joined
 * with their own delimiter. `init` must run before `getToEmails`, because `to` stays null until
 * then.
 */
package com.wellalin.sendemail;

import com.wellalin.pollingsystem.TrafficLoggerPollingSystemEmailer;
import com.wellalin.traffic.common.TimeUtils;
import com.vaultagemedia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;

public abstract class SendEmail implements TrafficLoggerPollingSystemEmailer {
    protected final String   subject;
    protected static final String   FROM    = "no-reply@mailer.example";

    private final SimpleDateFormat sfd;
    private String[] to;
    private String[] bcc;
    protected String otherConfig;

    public SendEmail() {
        String host = "";
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        this.sfd = TimeUtils.simpleDateFormat("yyyy-MM-dd");
        // The date is taken once, in `yyyy-MM-dd` form, so an instance kept alive across midnight
        // keeps its construction date in the subject.
        this.subject="host "+ host + " Polling Report " + sfd.format(TimeUtils.newCalendar().getTime());
    }

    @Override
    public final void init(String to, String otherConfig) throws Exception {
        this.to     = StringTool.split(to, ',');
        this.otherConfig = otherConfig;
    }
    @Override
    public final void    init(String to, String bcc, String otherConfig) throws Exception {
         // Only this overload sets `bcc`. The two-argument form leaves any earlier value in place,
         // which is null on a fresh instance.
         this.to  = StringTool.split(to, ',');
         this.bcc = StringTool.split(bcc, ',');
         this.otherConfig = otherConfig;
    }

    protected abstract String getEmailAddressDelim();
    /**
     * Every address is followed by the delimiter, the last one included; with to = {a, b} and ","
     * the result is "a,b,".
     */
    protected final String  getToEmails() {
       StringBuilder sb = new StringBuilder();
       for (String email : to) {
            sb.append(email);
            sb.append(getEmailAddressDelim());
       }
       return sb.toString();
    }
    protected final String  getBCCEmails() {
       StringBuilder sb = new StringBuilder();
       for (String email : bcc) {
            sb.append(email);
            sb.append(getEmailAddressDelim());
       }
       return sb.toString();
    }
    protected boolean       hasBCCList() {
        // True once the three-argument `init` has stored a BCC array.
        return bcc != null;
    }

    /**
     * Lines are joined with no separator, so the template's line breaks are lost; the reader is
     * closed in `finally` even when reading fails.
     */
    protected String readEmailTemplate(final File file) throws IOException {
        final StringBuilder sb = new StringBuilder();
        final BufferedReader br = new BufferedReader(new FileReader(file));
        try {
            String strLine;
            while ((strLine = br.readLine()) != null) {
                sb.append(strLine);
            }
        } finally{
            br.close();
        }
        return sb.toString();
    }
}
