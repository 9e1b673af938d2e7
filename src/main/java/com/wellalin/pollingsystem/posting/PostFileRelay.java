/*
 * Posts polled files to a relay supply chain. Each batch opens one connection through the entry's
 * relay factory. Every file is posted under its year as the reference, either as a GCF file or
 * wrapped as one day of data, and each success is reported to the callback. init must run before
 * sendFiles because the stored config supplies the factory. Subclasses change the dating through
 * getDate and getYear.
 */
package com.wellalin.pollingsystem.posting;

import com.wellalin.pollingsystem.PollingFilePosting;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfig;
import com.wellalin.traffic.common.TimeUtils;

import geocounts.formats.io.RawTrafficDataFileTXTDecoder;
import geocounts.relayapi.SupplyChainConnection;
import geocounts.relayapi.sending.SupplyChainFile;

import java.io.File;
import java.time.LocalDate;

public class PostFileRelay implements PollingFilePosting
{
    private String referenceID = "pollingsystem";

    private TrafficLoggerPollingSystemConfig config;

    public PostFileRelay()
    {
    }

    @Override
    public void init(TrafficLoggerPollingSystemConfig systemConfig) throws Exception
    {
        this.config = systemConfig;
    }

    @Override
    public void sendFiles(TrafficLoggerPollingEntry entry, int callID, File dsRoot, File[] filesToSend, PostingActivityCallBack callback)
    {
        String securityKey = null;
        try
        {
            SupplyChainConnection sconn = config.getRelayFactory(entry.relay_id).connect(entry.supplychain, securityKey, "tps", "2.3.322");
            try
            {
                for (File f : filesToSend)
                {
                    // The field is reassigned for every file, so after a batch it holds the last
                    // file's year as text.
                    referenceID = Integer.toString(getYear(f));
                    // A file counts as GCF when RawTrafficDataFileTXTDecoder loads it without
                    // throwing. Any exception, including a read failure, sends the file down the
                    // day-file path instead.
                    if (fileIsGCF(f))
                    {
                        sconn.send.newPost(referenceID).postGCF(f);
                    }
                    else
                    {
                        // The day is taken from getDate, and the position from latLng index 0 then
                        // index 1.
                        SupplyChainFile scf = SupplyChainFile.createAsDay(f, entry.getClientStationId(), getDate(f), entry.latLng[0], entry.latLng[1]);
                        sconn.send.newPost(referenceID).postContent(scf);
                    }

                    callback.pollingEvent(PostFileGeocounts.ConsolidatedEventActionID.relayfile.name(), f.getName());
                }
            }
            finally
            {
                // Runs whether posting succeeds or throws, so the connection is closed before any
                // error reaches the outer catch.
                sconn.close();
            }
        }
        catch (Exception e)
        {
            // This one catch covers connecting, posting and closing. The first failure skips the
            // remaining files and reports the exception object itself, not its text.
            callback.pollingEvent(PostFileGeocounts.ConsolidatedEventActionID.upload_error.name(), e);
        }
    }

    private boolean fileIsGCF(File f) throws Exception
    {
        try
        {
            RawTrafficDataFileTXTDecoder.loadFromFile(f, false);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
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

    /**
     * The file is ignored here and today's date is used; PostFileRelayiSincImage reads the date
     * from the path instead.
     */
    protected LocalDate getDate(File f)
    {
        return LocalDate.now();
    }

    protected int getYear(File f)
    {
        return TimeUtils.currentYear();
    }
}
