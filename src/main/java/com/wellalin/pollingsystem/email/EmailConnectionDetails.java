/*
 * Adds public POP and SMTP server, port and login fields to ConnectionDetails, with no behaviour
 * of its own.
 */
package com.wellalin.pollingsystem.email;

import com.wellalin.wimshot.ConnectionDetails;

public class EmailConnectionDetails extends ConnectionDetails
{
    public String popServer;
    public String popUserName, popPassword;
    public String smtpServer;
    public int smtpPort;
    public String smtpUserName, smtpPassword;
}
