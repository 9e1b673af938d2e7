/*
 * Maps the error codes a Phoenix counter can report to readable messages, held in the public
 * message field. Constant names are ERR followed by a two-character code, matching the two
 * characters PhoenixMessageEndCondition takes from an ERR reply.
 */
package com.oblario.polling;

public enum EnumPhoenixErrorCodes {
    /**
     * The suffix is hexadecimal, so ERR0A comes after ERR09 and ERR10 is the seventeenth code.
     */
    ERR00("Unknown Command/Enquire"),
    ERR01("No Password Specified Yet! (if enabled)"),
    ERR02("Illegal Argument"),
    ERR03("Can't Do While Collecting"),
    ERR04("Can't Do While Not Collecting"),
    ERR05("No Such File or No Files In Memory"),
    ERR06("Directory Flawed!"),
    ERR07("Lane configuration not setup correctly"),
    ERR08("Unconnected Loops, Cannot Start"),
    ERR09("Already 99 Files in memory."),
    ERR0A("Must have at least 1000 bytes before starting."),
    ERR0B("Unable to start, something wrong."),
    ERR0C("No MMC card installed!"),
    ERR0D("No Loop Class Compatible Loop Boards"),
    ERR0E("Not an I-Loop board, cannot comply."),
    ERR0F("Bad Checksum (when checksums enabled, see 'K' command)"),
    ERR10("Loop board did not respond as expected."),
    ERR11("Loop board flash memory failed to erase."),
    ERR12("Loop Class Board does not support this feature."),
    ERR13("No such Loop Class Table / Loop Class Table Failure.");

    public final String message;

    EnumPhoenixErrorCodes(String message) {
        this.message = message;
    }
}
