/*
 * Names the four events a file poster reports: a relayed file, an uploaded file, an upload error
 * and a login error.
 */
package com.wellalin.pollingsystem.posting;

/**
 * Names of the events that the file posters report to their PostingActivityCallBack.
 */
public class PostFileGeocounts
{
    /**
     * Reported by name().
     */
    public enum ConsolidatedEventActionID
    {
        relayfile,
        uploadfile,
        upload_error,
        login_error
    }
}
