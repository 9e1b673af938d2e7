/*
 * Fixed byte sequences for each Phoenix command or control message. Seven of the nine payloads end
 * in 0x0d; the two retrieve commands are a single byte, because PhoenixMessage appends their
 * variable part and the closing 0x0d.
 */
package com.oblario.polling;

import java.util.Arrays;

public enum EnumPhoenixMessageType {
    logon(new byte[] /* 05,0d */
    {
        5, 13
    }), getfiledirectorycomplete(new byte[] /* 46,30,30,0d */
    {
        70, 48, 48, 13
    }), get_setup_information_sysconfig(new byte[] /* 49,46,46,0d */
    {
        73, 70, 70, 13
    }), retrievedata(new byte[] /* 52 */
    {
        82
    }), retrievedatahighspeed(new byte[] /* 48 */
    {
        72
    }), logoff(new byte[] /* 01,0d */
    {
        1, 13
    }), 
    startoftext(new byte[] /* 02,0d */
    {
        2, 13
    }),
    negativeResponse(new byte[] {0x15, 0x0d}),
    acknowledge(new byte[] {0x06, 0x0d})
    ;

    private byte[] payload;

    EnumPhoenixMessageType(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Returns the enum's own array, so writing into it changes the payload for every later user.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Compares whole array contents, so a payload followed by extra bytes does not match and
     * yields null.
     */
    public static EnumPhoenixMessageType fromBytes(byte[] data) {
        for (EnumPhoenixMessageType t : values()) {
            if (Arrays.equals(t.getPayload(), data)) {
                return t;
            }
        }
        return null;
    }
}
