package com.wellalin.relay.polling;

import com.wellalin.pollingsystem.TrafficLoggerConnection;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.wimshot.ConnectionDetails;

import geocounts.gcfuri.drivers.SimpleWebPageLoader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Properties;

/**
 * HTTP client for the relay that keeps no open link. connect only stores details, and each
 * sendMessage makes its own request.
 */
public class RelayPollingTrafficLoggerConnection extends TrafficLoggerConnection {

    /**
     * The same value is passed for both timeout arguments of every request.
     */
    private static final int TIMEOUT = 100;
    
    private final String url;
    private final String supplychain;
    private final String referenceID;
    private final SimpleWebPageLoader webloader;
    private ConnectionDetails conn;
    
    public RelayPollingTrafficLoggerConnection(String url, String supplyChain, String referenceID) {
        this.url = url;
        this.supplychain = supplyChain;
        this.referenceID = referenceID;
        this.webloader = new SimpleWebPageLoader();
    }

    /**
     * Store the connection details; no connection is opened.
     * @param conn {@link ConnectionDetails} to use
     * @throws TrafficLoggerConnectionException on error
     */
    @Override
    public void connect(ConnectionDetails conn) throws TrafficLoggerConnectionException {
        this.conn = conn;
    }

    /**
     * Disconnect from the relay - nothing to release.
     * @throws Exception on connection error.
     */
    @Override
    public void disConnect() throws Exception {

    }

    /**
     * Send a message to the relay and return its result.
     * @param message {@link TrafficLoggerMessage} object containing the command/parameters.
     * @param timeOut not used.
     * @return the {@link TrafficLoggerMessage} object result of the transaction.
     * @throws Exception on connection error.
     */
    @Override
    public TrafficLoggerMessage sendMessage(TrafficLoggerMessage message, long timeOut) throws Exception {
        RelayPollingMessage relayMessage = (RelayPollingMessage) message;
        
        // The reply copies the type and destination but not the relay path. Only list_files adds
        // anything more to it.
        RelayPollingMessage result = new RelayPollingMessage(relayMessage.getMessageType(), "", relayMessage.getDestinationFile());
        
        StringBuilder sb = new StringBuilder();
        
        // list_files builds url/relay/track/<supplychain>/unclaimed/<referenceID>. download_file
        // builds url/relay/<relay path>.
        sb.append(url);
        sb.append("/relay");
        
        switch (relayMessage.getMessageType()) {
            case list_files:
                sb.append("/track/");
                sb.append(supplychain);
                sb.append("/unclaimed/");
                sb.append(referenceID);
                
                HttpURLConnection connection = webloader.openConnectionGet(sb.toString(), TIMEOUT, TIMEOUT, true);
                // read json
                InputStream responseStream = connection.getInputStream();
                StringBuilder responsJson = new StringBuilder();
                // Line breaks are dropped while reading, which JSON parsing tolerates. The
                // platform default charset decodes the body.
                BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    responsJson.append(line);
                }
                String json = responsJson.toString();
                result.setJsonResult(json);
                break;
                
            case download_file:
                sb.append('/');
                sb.append(relayMessage.getRelayFilePath());
                // download file
                webloader.download(sb.toString(), relayMessage.getDestinationFile());
                
                
                break;
            
            case claim_file:
                // claims a fixed file
                webloader.simplePost("https://us.relay.example/relay/claim/CLAIM-ID-PLACEHOLDER?claim_gcpath=gcf/us/nps/station/505/2021/1/11/505_202101110105_24741.TXT", new Properties(), new Properties(), TIMEOUT, TIMEOUT);
                
                break;

            default:
                break;
        }
        
        return result;
    }

   

    /**
     * No response message is created.
     * @return always null.
     */
    @Override
    public TrafficLoggerMessage createResponse() {
       return null;
    }

   
    

    /**
     * Connection state of the relay.
     * @return always false
     */
    @Override
    public boolean connected() {
        // No persistent link exists, so this never reports connected.
        return false;
    }

}
