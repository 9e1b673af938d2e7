/*
 * Implements PollingFilePosting with empty init, sendFiles and kill, and ready always returns
 * true. A batch passed to it therefore posts nothing and raises no callback events.
 */
package com.wellalin.pollingsystem.posting;

import com.wellalin.pollingsystem.PollingFilePosting;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfig;

import java.io.File;

public final class TrafficServerConnnectorAPIFilePosting implements PollingFilePosting
{
    public static class TSConnInfo
    {
        /**
         * A plain holder of connection strings; nothing in this class reads or writes these
         * fields.
         */
        public String serviceURL, serviceID, userName, password, dsName, dsOffset;
    }

    @Override
    public void init(TrafficLoggerPollingSystemConfig systemConfig) throws Exception
    {
    }

    @Override
    public void sendFiles(TrafficLoggerPollingEntry entry, int callID, File dsRoot, File[] filesToSend, PostingActivityCallBack callback)
    {
    }

    @Override
    public boolean ready()
    {
        return true;
    }

    @Override
    public void kill() throws InterruptedException
    {
    }
}
