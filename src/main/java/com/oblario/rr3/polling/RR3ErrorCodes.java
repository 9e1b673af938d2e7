/*
 * Maps the counter's numeric error codes to readable text.
 */
package com.oblario.rr3.polling;

public enum RR3ErrorCodes {
    ERR00("Unknown Command/Enquire"),
    ERR02("Illegal Argument"),
    ERR03("Can't Do While Collecting"),
    ERR04("Can't Do While Not Collecting"),
    ERR05("No data in memory"),
    ERR07("Lane configuration not setup correctly"),
    ERR09("No more file numbers available (directory is full)"),
    ERR0A("Not enough free memory to start collecting."),
    ERR0B("Unable to start, something wrong"),
    ERR0F("CODELOAD not found"),
    ERR10("Firmware CRC or Checksum Does Not Match"),
    ERR11("Flash block cannot be erased (it is either marked bad or fails the erase)")
    ;


    private final String text;
    private final int errorcode;

    RR3ErrorCodes(String text) {
        this.text = text;
        // The code is the constant name after ERR read as hex, so ERR0A is 10 and ERR11 is 17; a
        // constant not named that way would throw during class initialization.
        this.errorcode = Integer.parseInt(name().substring(3),16);
    }

    public String getError() { return text; }

    /**
     * Linear scan; returns null for a code with no constant, such as 1 or 6.
     */
    public static RR3ErrorCodes fromNumber(int errorNo) {
        for (RR3ErrorCodes ec : values()) {
            if (errorNo == ec.errorcode) { return ec; }
        }

        return null;
    }
}
