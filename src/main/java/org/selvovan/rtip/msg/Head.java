/*
 * Message header whose identification, language, issuer, timing, confidence and urgency values are
 * held as public mutable fields, with no validation.
 */
package org.selvovan.rtip.msg;

public class Head
{
    public String id;
    public String reference;
    public String pedigree;
    public String language;
    public String charSet;
    public String table;
    public String issuingAgency;
    public long updateTime;
    public long expiryTime;
    public String onExpiry;
    public String confidence;
    public int urgency;
}
