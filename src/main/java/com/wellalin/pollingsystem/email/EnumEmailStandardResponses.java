/*
 * Lists fixed reply texts. Each one can be returned alone or followed by a line holding the
 * polling system's name as a signature.
 */
package com.wellalin.pollingsystem.email;

import com.wellalin.pollingsystem.TrafficLoggerPollingSystem;

public enum EnumEmailStandardResponses
{
    NONE(""),
    SUBMITTAL_PROCESSED("Your submittal has been processed."),
    NO_ATTACHMENT("Your submittal did not contain an attachment"),
    NO_ZIP_ATTACHMENT("Your submittal did not contain a zip file as an attachment");

    /**
     * signature is copied from TrafficLoggerPollingSystem.NAME as each constant is built, so every
     * constant holds the same value.
     */
    private String body, signature = TrafficLoggerPollingSystem.NAME;

    EnumEmailStandardResponses(String body)
    {
        this.body=body;
    }

    public String getBody(boolean addSignature)
    {
        return addSignature ? body + "\n" + signature : body;
    }
}
