/*
 * Parses a general-status reply by fixed offsets: after a 4-byte prefix come a 15-byte serial and
 * four 30-byte fields (site, two info lines, user), each trimmed of spaces.
 */
package com.oblario.rr3.polling;

public class Enquire_GS extends StartFileSimpleRec {
    private final byte[] payload;

    protected byte[] getDataReceived() {
        return payload;
    }

    public Enquire_GS(byte[] responseBytes) {
        payload = responseBytes;
        int idx_general = 4 ;
        serial = byteArrToString(payload, idx_general, 15).trim();
        idx_general += 15;

        siteID = byteArrToString(payload, idx_general, 30).trim();
        idx_general += 30;
        info1 = byteArrToString(payload, idx_general, 30).trim();
        idx_general += 30;
        info2 = byteArrToString(payload, idx_general, 30).trim();
        idx_general += 30;
        user = byteArrToString(payload, idx_general, 30).trim();
        idx_general += 30;

    }

    /**
     * Casts each byte straight to a char with no charset decoding; throws
     * ArrayIndexOutOfBoundsException unless payload holds start+length bytes, so the constructor
     * needs at least 4+15+4*30 = 139 bytes.
     */
    private String byteArrToString(byte[] payload, int start, int length) {
        StringBuilder sb = new StringBuilder();
        for (int idx = start; idx < start + length; idx++) {
            sb.append((char)payload[idx]);
        }

        return sb.toString();
    }


}
