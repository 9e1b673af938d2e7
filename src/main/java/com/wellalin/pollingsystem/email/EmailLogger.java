/*
 * Handles mailed submissions through a shared connection. doConnect opens a
 * TrafficDataEmailConnection. getDataFilesWaiting loads the ids already taken, lists the mailbox
 * and offers one data file per message not yet taken. doRetrieveData then uses that same listing
 * to save the zip, answer the sender and record the message id. Retrieval therefore has to follow
 * a listing in the same connection. A message flagged deleted leaves the server only when
 * disconnect closes the mailbox.
 */
package com.wellalin.pollingsystem.email;

import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerEmailConnection;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.pollingsystem.email.trafficdata.TrafficDataEmailConnection;
import com.vaultagemedia.apputils.ProgressMeter;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;

/**
 * Traffic data submitted by mail. Each message waiting in the entry's POP mailbox is one data
 * file: its zip attachment is saved, and the sender is answered with the standard response. A
 * message is taken once: the ids of the messages taken are kept in the entry's private folder.
 */
public class EmailLogger extends TrafficLogger
{
    /**
     * These fields are set by doConnect and getDataFilesWaiting and read by doRetrieveData.
     */
    private TrafficLoggerEmailConnection conn = null;
    private File takenFile;
    private List<String> taken;
    private Message[] messages;

    @Override
    public TrafficLoggerInfo getInfo()
    {
        TrafficLoggerInfo result = new TrafficLoggerInfo("Email submittal", "Wellalin", "1");
        result.setSupportedOperations(false, true);
        return result;
    }

    @Override
    protected void doConnect()
    {
        conn = new TrafficDataEmailConnection();
        conn.connect(details);
    }

    @Override
    public void disconnect() throws Exception
    {
        if (conn != null)
            conn.disConnect();
    }

    @Override
    public boolean connected()
    {
        return conn != null && conn.connected();
    }

    /**
     * The messages not taken before, named by their zip attachment, or by their subject when
     * they have none.
     */
    @Override
    public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception
    {
        // Kept as privateFolder/email/<deviceID>.txt, one message id per line.
        takenFile = new File(new File(details.getPrivateFolder(), "email"), details.deviceID + ".txt");
        // A missing file means nothing has been taken yet.
        taken = takenFile.exists() ? Files.readAllLines(takenFile.toPath()) : new ArrayList<String>();
        messages = conn.getMessages();
        ArrayList<EmailDataFile> result = new ArrayList<EmailDataFile>();
        for (int idx = 0; idx < messages.length; idx++)
        {
            Part zip = findZip(messages[idx]);
            // The subject stands in as the name when no zip is attached, so the sender can be
            // answered about it.
            EmailDataFile file = new EmailDataFile(zip != null ? zip.getFileName() : messages[idx].getSubject());
            // uid is the message's place in this session's listing, where doRetrieveData finds it.
            file.uid = idx;
            // Taken messages are skipped, but idx still counts them, so uid keeps matching the
            // full listing.
            file.isNew = !taken.contains(conn.getUID(messages[idx]));
            if (file.isNew)
                result.add(file);
        }
        return result.toArray(new EmailDataFile[result.size()]);
    }

    @Override
    protected void doRetrieveData(TrafficLoggerDataFile dataFile, File[] storage, String downloadFormat, boolean deleteAfterDownload, ProgressMeter meter) throws Exception
    {
        // The index refers to the array from the latest getDataFilesWaiting call.
        Message message = messages[(int)((EmailDataFile)dataFile).uid];
        Part zip = findZip(message);
        EnumEmailStandardResponses response = EnumEmailStandardResponses.SUBMITTAL_PROCESSED;
        if (zip != null)
        {
            try (InputStream in = zip.getInputStream())
            {
                // A file already at the storage path is replaced.
                Files.copy(in, storage[0].toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        else
        {
            // Attachments that are not zips get NO_ZIP_ATTACHMENT, no attachments at all get
            // NO_ATTACHMENT; in both cases nothing is saved, yet the message is still marked taken
            // below.
            response = attachments(message, new ArrayList<Part>()).isEmpty() == false ? EnumEmailStandardResponses.NO_ZIP_ATTACHMENT : EnumEmailStandardResponses.NO_ATTACHMENT;
        }
        try
        {
            conn.reply(message, response.getBody(true));
        }
        catch (Exception e)
        {
            // Not taken: the saved zip goes too, so the next poll lands the message once.
            storage[0].delete();
            throw e;
        }

        // The id is recorded only after the answer has gone out.
        String uid = conn.getUID(message);
        takenFile.getParentFile().mkdirs();
        // Appending creates the file on first use and keeps earlier ids.
        Files.write(takenFile.toPath(), (uid + System.lineSeparator()).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        taken.add(uid);
        // The flag takes effect when disconnect closes the mailbox with expunge.
        if (deleteAfterDownload)
            message.setFlag(Flags.Flag.DELETED, true);
    }

    /**
     * The first attached file named .zip, or null.
     */
    private static Part findZip(Message message) throws Exception
    {
        for (Part part : attachments(message, new ArrayList<Part>()))
        {
            // Every part here has a file name, since attachments collects no others; lower-casing
            // lets .ZIP match too.
            if (part.getFileName().toLowerCase().endsWith(".zip"))
                return part;
        }
        return null;
    }

    /**
     * The parts of the message that carry a file name.
     */
    private static List<Part> attachments(Part part, List<Part> result) throws Exception
    {
        // Nested multiparts are walked depth first into the one shared result list, so attachments
        // keep message order.
        if (part.isMimeType("multipart/*"))
        {
            Multipart multipart = (Multipart)part.getContent();
            for (int idx = 0; idx < multipart.getCount(); idx++)
                attachments(multipart.getBodyPart(idx), result);
        }
        else if (part.getFileName() != null)
        {
            result.add(part);
        }
        return result;
    }
}
