/*
 * Polls an FTP-style server. doConnect lets subclasses adjust the connection details, sets the
 * timeout, opens the connection from newConn and builds a file matcher from the configured
 * operands and rules. getDataFilesWaiting normalises the remote root and walks it with listFiles,
 * which changes directory, lists and optionally recurses into subdirectories. It keeps files the
 * matcher accepts that are not yet at the destination. doRetrieveData downloads a listed file to
 * the first storage file and can delete it remotely afterwards. TIME_OUT is static, so every
 * instance uses the last value any instance set.
 */
package com.wellalin.ftp.polling;

import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnection;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.wimshot.ConnectionDetails;
import com.vaultagemedia.apputils.ProgressMeter;
import com.vaultagemedia.apputils.filematcher.FileMatcher;
import com.vaultagemedia.apputils.filematcher.MFile;

import java.io.File;
import java.util.ArrayList;

public class FTPPollingLogger extends TrafficLogger
{
    private TrafficLoggerConnection conn = null;
    /**
     * Milliseconds allowed per message; starts at 120000 and is replaced in doConnect unless the
     * configured wait is exactly 60000 ms, in which case the previous value stays.
     */
    private static long TIME_OUT = 120 * 1000;

    @Override
    public TrafficLoggerInfo getInfo()
    {
        TrafficLoggerInfo result = new TrafficLoggerInfo("FTP Download", "Wellalin", "1");
        result.setSupportedOperations(false, true);
        return result;
    }

    /**
     * Built anew by each doConnect; listing relies on it, so it must follow a connect.
     */
    private FileMatcher matcher;

    @Override
    protected final void doConnect() throws TrafficLoggerConnectionException
    {
        // Runs first so any changes a subclass makes to details also govern the timeout,
        // connection and matcher below.
        overrideConfiguration(details);

        if(details.maxWaitTimeMSecs != (long)(60*1000))
            TIME_OUT = details.maxWaitTimeMSecs;

        conn = newConn();
        conn.connect(details);

        // Operands are added before rules, and any error while adding them ends the connect with
        // OTHER_PROBLEM.
        matcher = new FileMatcher();
        if(details.hasMatcherInfo())
        {
            try
            {
                for(int idx=0; idx<details.getNumOperands(); idx++)
                    matcher.addOperand(details.getOperand(idx));
                for (int idx=0; idx<details.getNumRules(); idx++)
                    matcher.addRule(details.getRule(idx));
            }
            catch(Exception e)
            {
                throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.OTHER_PROBLEM, details, e);
            }
        }
    }

    /**
     * Subclasses can override this to supply a different TrafficLoggerConnection; the default is
     * the FTP one.
     */
    protected TrafficLoggerConnection newConn()
    { return new TrafficLoggerFTPConnection(); }

    /** method to override the connection configuration */
    protected void overrideConfiguration(ConnectionDetails details) {}

    @Override
    public final void disconnect() throws Exception
    { conn.disConnect(); }

    @Override
    public final boolean connected()
    { return conn.connected(); }

    @Override
    protected final void doRetrieveData(TrafficLoggerDataFile dataFile, File[] storage, String downloadFormat, boolean deleteAfterDownload, ProgressMeter meter) throws Exception
    {
        FTPTrafficLoggerDataFile ftpDataFile = (FTPTrafficLoggerDataFile)dataFile;
        // Directory entries are skipped without error and produce no download.
        if(ftpDataFile.isDir() == false)
        {
            FTPDownloadTrafficLoggerMessage messageToSend = new FTPDownloadTrafficLoggerMessage(ftpDataFile.getFullPathToRemoteFile(), storage[0]);
            try
            {
                // The delete is sent only after the download message returned; because both sit in
                // one try, a failed delete is also reported as a failed download under the local
                // file's name.
                conn.sendMessage(messageToSend, TIME_OUT);
                if(deleteAfterDownload == true)
                    conn.sendMessage(new FTPDeleteTrafficLoggerMessage(ftpDataFile.getFullPathToRemoteFile()), TIME_OUT);
            }
            catch(Exception e)
            {
                super.throwDownloadFileFailed(storage[0].getName(), e);
            }
        }
    }

    @Override
    public final TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception
    {
        ArrayList<FTPTrafficLoggerDataFile> list = new ArrayList<FTPTrafficLoggerDataFile>();
        String root = fixRootDir(details.getRemoteFolder());
        boolean recursive = details.recursiveDownload();
        details.getAddress();
        // The walk starts at offset "/", so the first cd goes to the root plus a slash.
        listFiles(conn, details, matcher, root, "/", recursive, list);
        
        FTPTrafficLoggerDataFile[] result = new FTPTrafficLoggerDataFile[list.size()];
        list.toArray(result);
        return result;
    }
    
    /**
     * Example: null or "" gives "/", and data\in gives /data/in.
     */
    private String fixRootDir(String root)
    {
        if ((root == null) || (root.length() == 0))
            root = "/";
        root = root.replace('\\', '/');
        if (root.charAt(0) != '/')
            root = "/" + root;
        return root;
    }

    public static void listFiles(TrafficLoggerConnection conn, ConnectionDetails details, FileMatcher matcher, String root, String offset, boolean recursive, ArrayList<FTPTrafficLoggerDataFile> result) throws Exception 
    {
        if(root == null)
            root = "";
        // Example: root "/data" with offset "/" gives "/data/"; a subdirectory "a" there recurses
        // with offset "/a/", giving "/data/a/".
        final String rootOffset = root+offset;
        TrafficLoggerMessage cdMessage = new FTPCDTrafficLoggerMessage(rootOffset);
        conn.sendMessage(cdMessage, TIME_OUT);
        // Listing "." after the cd lists the directory just entered; the whole result is held
        // before any recursion, so a nested call's cd does not disturb this loop.
        FTPLSTrafficLoggerMessage lsMessage = new FTPLSTrafficLoggerMessage(".");
        FTPLSTrafficLoggerMessage lsMessageresult = (FTPLSTrafficLoggerMessage) conn.sendMessage(lsMessage, TIME_OUT);
        for(int idx=0;idx<lsMessageresult.size();idx++)
        {
            LSTrafficLoggerMessage ftpFile = lsMessageresult.getFile(idx);
            // Skips the "." and ".." directory entries and any name that is empty or contains a
            // path separator, so each name adds exactly one segment to the offset.
            if(isDirAndFileNameEquals(new String[] { ".", ".." }, ftpFile) == false && isSingleNameSegment(ftpFile.getName()))
            {
                final String newOffset = offset+ftpFile.getName();
                
                boolean includeStationID = true;
                // The client station id becomes an extra directory in the data file's offset from
                // root; when it is null, none is added.
                String offsetFromDS = details.clientStationId;
                
                // The matcher sees the file's path relative to root, its size and its modification
                // date.
                MFile mfile = new MFile(ftpFile.size(), newOffset, ftpFile.getModifyDate());
                // The data file keeps the parent's offset, not newOffset; the name is appended
                // separately when paths are built.
                FTPTrafficLoggerDataFile dataFile = new FTPTrafficLoggerDataFile(root, offset, includeStationID ? offsetFromDS : null, ftpFile);
                // Directories are never added to the result; they are only descended into when
                // recursive is set.
                if(ftpFile.isDir())
                {
                    if(recursive)
                        listFiles(conn, details, matcher, root, newOffset + "/", recursive, result);
                }
                else if (matcher.matches(mfile))
                {
                    // Files already present at the local destination are left out, so repeated
                    // polls do not list them again.
                    if (fileExistsAtDest(details, dataFile) == false)
                        result.add(dataFile);
                }
            }
        }
    }
    
    private static boolean isSingleNameSegment(String name)
    {
        return name != null && name.length() > 0
                && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    private static boolean fileExistsAtDest(ConnectionDetails details, FTPTrafficLoggerDataFile dataFile)
    {
        // Checks the same two layouts FTPPollingFilenameConvention chooses between: flattened
        // files sit directly under the destination folder, others under their offset from root.
        if(details.flattenDirectories)
        {
            return new File(details.getDestinationFolder(), dataFile.getName()).exists(); 
        }
        else
        {
            File f = new File(details.getDestinationFolder(), dataFile.getOffsetFromRoot() + dataFile.getName());
            return f.exists();
        }
    }

    /** checks whether f represents the directory with one of the 
     * names in matchName, returns true if it is, otherwise false
     * check might be for "." or ".." for instance 
     * @param f 
     * @param matchDirNames 
     */
    public static boolean isDirAndFileNameEquals(String[] matchDirNames, LSTrafficLoggerMessage f)
    {
        // Only directories can match, so a plain file named "." or ".." returns false here.
        if(f.isDir())
            for(String name : matchDirNames)
                if(f.getName().equals(name))
                    return true;
        return false;
    }
}
