/*
 * Names the three relay actions that a connection message can request.
 */
package com.wellalin.relay.polling;

public enum RelayPollingMessageType {
    list_files,
    download_file,
    claim_file,
    ;
}
