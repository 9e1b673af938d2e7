/*
 * Carries a relay request between the relay logger and its connection: the type selects the
 * action, relayFilePath names the file to fetch and destinationFile says where to save it. Nothing
 * is turned into bytes. The connection builds a new message as the response and sets jsonResult on
 * it only for list requests. All fields except jsonResult are fixed at construction.
 */
package com.wellalin.relay.polling;

import com.wellalin.pollingsystem.TrafficLoggerMessage;

import java.io.File;

public class RelayPollingMessage extends TrafficLoggerMessage {

    private final RelayPollingMessageType messageType;
    private final File destinationFile;
    private final String relayFilePath;
    /**
     * Stays null until set, so reading it from a download response gives null.
     */
    private String jsonResult;
    
    public RelayPollingMessage(RelayPollingMessageType messageType, String relayFilePath, File destinationFile) {
        this.messageType = messageType;
        this.relayFilePath = relayFilePath;
        this.destinationFile = destinationFile;
    }
    
    /**
     * Relay messages have no binary form.
     * @return always null
     */
    @Override
    public byte[] toByteArray() throws Exception {
        return null;
    }

    /**
     * Relay messages are not decoded from binary.
     * @param buffer not used
     * @return always 0
     * @throws Exception never
     */
    @Override
    public int decodeMessage(byte[] buffer) throws Exception {
        return 0;
    }

    @Override
    public byte[] getDataReceived() {
        return null;
    }

    public RelayPollingMessageType getMessageType() {
        return messageType;
    }

    public File getDestinationFile() {
        return destinationFile;
    }

    public String getRelayFilePath() {
        return relayFilePath;
    }

    public void setJsonResult(String json) {
        this.jsonResult = json;
    }
    
    public String getJsonResult() {
        return this.jsonResult;
    }
    
    

}
