/*
 * Builds a single email-triggered entry from a properties file. The file is given through the
 * constructor or accept, which lets the reader act as a Consumer, and it must be set before load
 * runs. entries() wraps that one entry in a new list on every call, and the list holds null if
 * load has not run.
 */
package com.wellalin.pollingsystem;

import com.wellalin.pollingsystem.email.EmailConnectionDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Load a single email-triggered logger entry from a properties file
 */
public class TrafficLoggerPollingEntryEmailConfigFileReader
        implements TrafficLoggerPollingEntryConfigFileReader, Consumer<File> {

    private File propsFile;
    private TrafficLoggerEmailPollingEntry oneEntry;

    public TrafficLoggerPollingEntryEmailConfigFileReader() {

    }

    public TrafficLoggerPollingEntryEmailConfigFileReader(File propsFile) {
        accept(propsFile);
    }

    @Override
    public void accept(File propsFile) {
        this.propsFile = propsFile;
    }

    @Override
    public void load(String clientID, String entryID, int priority) throws Exception {
        // Reading the file is delegated to the system config reader's static loader; any exception
        // it throws propagates out of load.
        Properties props = TrafficLoggerPollingSystemConfigFileReader.loadProperties(propsFile);
        oneEntry = loadEntry(props);
        oneEntry.client_id = clientID;
    }

    @Override
    public void close() throws Exception {
        //Nothing to do
    }

    @Override
    public Iterable<TrafficLoggerPollingEntry> entries() {
        ArrayList<TrafficLoggerPollingEntry> result = new ArrayList<>();
        result.add(oneEntry);
        return result;
    }

    private TrafficLoggerEmailPollingEntry loadEntry(Properties props) {
        //Load up the entry information for loggers that are triggered by email
        TrafficLoggerEmailPollingEntry result = new TrafficLoggerEmailPollingEntry();
        EmailConnectionDetails connDetails = result.getEmailConnectionDetails();

        // Only active and retries have defaults; maxwait and smtp.port are parsed with none, so a
        // missing key throws NumberFormatException and the entry is not built.
        result.active = Boolean.parseBoolean(props.getProperty("pollingsystem.active", "true"));
        result.deviceFormat = props.getProperty("pollingsystem.devicetype");
        connDetails.clientStationId = props.getProperty("pollingsystem.stationid");
        connDetails.deviceID = props.getProperty("pollingsystem.loggerid");
        // The value is taken as milliseconds as written, unlike the CSV reader, which multiplies a
        // seconds value by 1000.
        connDetails.maxWaitTimeMSecs = Long.parseLong(props.getProperty("pollingsystem.maxwait"));
        result.setMaximumNumberOfTries(Integer.parseInt(props.getProperty("pollingsystem.retries", "3")));
        props.getProperty("pollingsystem.format");
        props.getProperty("pollingsystem.version");
        connDetails.popServer = props.getProperty("pollingsystem.pop.server");
        connDetails.popUserName = props.getProperty("pollingsystem.pop.username");
        connDetails.popPassword = props.getProperty("pollingsystem.pop.password");
        connDetails.smtpServer = props.getProperty("pollingsystem.smtp.server");
        connDetails.smtpPort = Integer.parseInt(props.getProperty("pollingsystem.smtp.port"));
        connDetails.smtpUserName = props.getProperty("pollingsystem.smtp.username");
        connDetails.smtpPassword = props.getProperty("pollingsystem.smtp.password");
        props.getProperty("pollingsystem.trafficserver.id");

        return result;
    }
}
