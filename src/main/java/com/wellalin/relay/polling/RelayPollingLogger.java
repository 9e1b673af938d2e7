package com.wellalin.relay.polling;

import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnection;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.vaultagemedia.apputils.ProgressMeter;
import com.vaultagemedia.io.json.SimpleJSONParser;

import geocounts.traffic.formats.RawTrafficDataFilename;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Polling driver that lists and downloads files waiting on a relay. Every request goes through
 * RelayPollingTrafficLoggerConnection over HTTP.
 */
public class RelayPollingLogger extends TrafficLogger {

    private TrafficLoggerConnection conn = null;
    
    /**
     * default constructor
     */
    public RelayPollingLogger() {
        
    }
    
    /**
     * Get the information page for this logger.
     * @return {@link TrafficLoggerInfo} object.
     */
    @Override
    public TrafficLoggerInfo getInfo() {
        TrafficLoggerInfo info = new TrafficLoggerInfo("Acme Relay", "Acme Systems", "1.1");
        info.setSupportedOperations(false, true);
        info.supports_QuickPolling = false;
        return info;
    }
    
   

    /**
     * Connect to the traffic logger using the details in the connection details.
     * @throws TrafficLoggerConnectionException on connect error
     */
    @Override
    protected void doConnect() throws TrafficLoggerConnectionException {
        // The details' address becomes the base URL, its remote folder becomes the supply
        // chain path segment, and its user name the reference id.
        conn = new RelayPollingTrafficLoggerConnection(this.details.getAddress(), this.details.getRemoteFolder(), this.details.userName);
        
        conn.connect(this.details);
    }

    /**
     * Disconnect from the traffic logger, cleanly close the connection if possible.
     * @throws Exception on error.
     */
    @Override
    public void disconnect() throws Exception {
        // conn is null until doConnect runs, so calling this first throws NullPointerException.
        conn.disConnect();
    }

    /**
     * Check to see if there is a connected connection.
     * @return the connected state of the logger.
     */
    @Override
    public boolean connected() {
        // Also needs doConnect first. RelayPollingTrafficLoggerConnection always answers false
        // here.
        return conn.connected();
    }
    
  

    /**
     * Retrieve the file specified by the {@link TrafficLoggerDataFile} object
     * from the relay, saving it to the first <code>storage</code> file.
     * @param dataFile the {@link TrafficLoggerDataFile} file to be downloaded.
     * @param storage output file(s).
     * @param downloadFormat not used.
     * @param deleteAfterDownload not used.
     * @param meter not used.
     * @throws Exception on download error.
     */
    @Override
    protected void doRetrieveData(TrafficLoggerDataFile dataFile, File[] storage, String downloadFormat,
            boolean deleteAfterDownload, ProgressMeter meter) throws Exception {
        // Only accepts files produced by getDataFilesWaiting, since other TrafficLoggerDataFile
        // types fail the cast. Only storage[0] is written.
        RelayPollingDataFile relayDataFile = (RelayPollingDataFile) dataFile;
        RelayPollingMessage downloadFile = new RelayPollingMessage(RelayPollingMessageType.download_file, relayDataFile.getPath(), storage[0]);
        
        RelayPollingMessage response = (RelayPollingMessage) conn.sendMessage(downloadFile, 60000);
        
    }
    
   

    /**
     * Get a list of the files waiting on the relay for the station.
     * @param quickPoll not used.
     * @return array of {@link TrafficLoggerDataFile} objects - empty if no files are waiting.
     * @throws Exception on connection error.
     */
    @Override
    public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception {
        // send message to get list of files as JSON
        RelayPollingMessage getFiles = new RelayPollingMessage(RelayPollingMessageType.list_files, "", null);
        // The listing covers every unclaimed file for the reference id and is filtered locally
        // afterwards.
        RelayPollingMessage response = (RelayPollingMessage) conn.sendMessage(getFiles, 60000);
        
        // parse json to get list of files
        List<String> filesAll = parseJson(response.getJsonResult());
        // filter by station id
        List<String> filesForThisStation = filterByStation(filesAll, this.details.clientStationId);
        
        // foreach file create RelayPollingDataFile
        TrafficLoggerDataFile[] result = new TrafficLoggerDataFile[filesForThisStation.size()];
        for (int idx = 0; idx < filesForThisStation.size(); idx++) {
            String path = filesForThisStation.get(idx);
            
            RelayPollingDataFile rpdf = new RelayPollingDataFile(path);
            result[idx] = rpdf;
        }
        return result;
    }
    
    /**
     * Expects an object holding a files array whose entries each have gcpath. A missing key throws
     * NullPointerException.
     */
    private List<String> parseJson(String json) throws Exception {
        ArrayList<String> result = new ArrayList<>();
        Map parsed = SimpleJSONParser.parseStringAsObject(json);
        
        JSONArray files = (JSONArray) parsed.get("files");
        for (int idx = 0; idx < files.size(); idx++) {
            JSONObject fileJson = (JSONObject) files.get(idx);
            String path = fileJson.get("gcpath").toString();
            
            result.add(path);
        }
        
        return result;
    }
    
    /**
     * Station ids are compared ignoring case, using only the file name after the last '/'.
     */
    private List<String> filterByStation(List<String> files, String stationid) {
        ArrayList<String> result = new ArrayList<>();
        for (String path : files) {
            // get filename
            String gcFileName = path.substring(path.lastIndexOf('/') + 1);
            // parse station id
            RawTrafficDataFilename rtdf = new RawTrafficDataFilename();
            rtdf.fromString(gcFileName);
            String stationid2 = rtdf.getStationID();
            // test if match - add to return
            if (stationid2.equalsIgnoreCase(stationid)) {
                result.add(path);
            }
        }
        
        return result;
    }

}
