/*
 * String constants for the section markers and keys of the text bin data file. The reader matches
 * whole lines against the three "---" markers. It splits other header lines as
 * group.key.qualifier=value, comparing the first part with the group names here and the second
 * with the key names.
 */
package com.quamemex.canoga.polling;

public class CanogaBinDataFileKeys
{
    /**
     * Section markers, compared against entire lines.
     */
    public static final String HEADER = "--- CONFIGURATION";
    public static final String FAULTS = "--- FAULTS";
    public static final String DATA = "--- DATA";

    public static final String TM = "tm";
    public static final String UNITADDR = "unitaddr";
    public static final String FIRMWARE = "firmware";
    public static final String SERIAL = "serial";
    public static final String DOWNLOADTIME = "downloadtime";
    public static final String LASTRESETTIME = "lastresettime";
    public static final String FILEWRITETIME = "filewritetime";
    public static final String UNITS = "units";
    public static final String TIMEZONE = "tz";

    /**
     * Keys under this group fill the header's bin configuration.
     */
    public static final String R4 = "r4";
    public static final String INTMINS = "intmins";
    /**
     * The same string also serves as a key under the r5 group, where it holds the ticks to the
     * most recent stored bin.
     */
    public static final String TIMESTART_50M = "timestart";
    public static final String TIMEEND = "timeend";
    public static final String ADDRSTART = "addrstart";
    public static final String ADDREND = "addrend";
    public static final String ENABLED = "enabled";

    /**
     * Keys under this group fill the header's binning status.
     */
    public static final String R5 = "r5";
    public static final String EEPROMNOFAULT = "eepromnofault";
    public static final String BYTESPERBIN = "bytesperbin";
    public static final String MAXBIN = "maxbin";
    public static final String OCCBIN = "occbin";
    public static final String RECENTBINOCC = "recentbinocc";
    public static final String RESET_TIME_50MSEC = "resettime";

    /**
     * Group for speed bin bounds; its qualifier A or B picks the channel pair.
     */
    public static final String XB = "xB";

    public static final String CHPAIR = "chpair";
    public static final String SPEEDBINS = "speedbins";

    /**
     * Group for length bin bounds, qualified by A or B in the same way.
     */
    public static final String XC = "xC";

    public static final String LENGTHBINS = "lengthbins";

    public static final String FA = "fa";
    public static final String HFST = "hfst";
    public static final String CURRFAULT = "currfault";
    public static final String HISTFAULT = "histfault";

}
