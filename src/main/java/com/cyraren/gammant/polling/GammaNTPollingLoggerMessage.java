/*
 * Builds the ASCII command frames and holds raw reply bytes. Each command starts with three '.'
 * bytes (46), then a command letter and its arguments, and ends with a carriage return (13). The
 * same type serves as the reply: decodeMessage stores the received bytes whole, and both getters
 * return that same array, so callers index straight into the raw reply.
 */
package com.cyraren.gammant.polling;

import com.wellalin.pollingsystem.TrafficLoggerMessage;

/**
 * Timemark gamma messages
 */
public class GammaNTPollingLoggerMessage extends TrafficLoggerMessage {

    private static final byte FOOTER = 13;
    public static final byte PERIOD = 46;
    /**
     * ASCII '/' and ':', used between the date and time parts.
     */
    private static byte dateDelim = 47;
    private static byte timeDelim = 58;

    /**
     * Holds the outgoing frame, or the reply after decodeMessage. The array is kept by reference,
     * not copied.
     */
    private byte[] message;

    public GammaNTPollingLoggerMessage() {
    }

    //...Z<CR>
    public static GammaNTPollingLoggerMessage getDatetime() {
        return new GammaNTPollingLoggerMessage(new byte[]{PERIOD, PERIOD, PERIOD, 'Z', FOOTER});
    }

    //...T99/11/08 10:45:10<CR>
    public static GammaNTPollingLoggerMessage setDatetime(byte[] year,
                                                          byte[] month,
                                                          byte[] day,
                                                          byte[] hour,
                                                          byte[] min,
                                                          byte[] sec) {
        // Produces a 22-byte frame following the "...T99/11/08 10:45:10" pattern, with byte 32 as
        // the space between date and time. Each argument array must hold at least two bytes.
        return new GammaNTPollingLoggerMessage(
                new byte[]{PERIOD, PERIOD, PERIOD, 'T',
                        year[0], year[1], dateDelim,
                        month[0], month[1], dateDelim,
                        day[0], day[1], 32,
                        hour[0], hour[1], timeDelim,
                        min[0], min[1], timeDelim,
                        sec[0], sec[1], FOOTER
                }
        );
    }

    //...V<CR>
    public static GammaNTPollingLoggerMessage getFirmware() {
        return new GammaNTPollingLoggerMessage(new byte[]{PERIOD, PERIOD, PERIOD, 'V', FOOTER});
    }


    //...Z<CR>
    public static GammaNTPollingLoggerMessage getSerial_INCORRECT() {
        return new GammaNTPollingLoggerMessage(new byte[]{PERIOD, PERIOD, PERIOD, 'Z', FOOTER});
    }


    //...Z<CR>
    public static GammaNTPollingLoggerMessage getVoltage_INCORRECT() {
        return new GammaNTPollingLoggerMessage(new byte[]{PERIOD, PERIOD, PERIOD, 'Z', FOOTER});
    }

    //...Z<CR>
    public static GammaNTPollingLoggerMessage getMemory_INCORRECT() {
        return new GammaNTPollingLoggerMessage(new byte[]{PERIOD, PERIOD, PERIOD, 'Z', FOOTER});
    }

    //...R<CR>
    public static GammaNTPollingLoggerMessage getNotes() {
        return new GammaNTPollingLoggerMessage((new byte[]{PERIOD, PERIOD, PERIOD, 'R', FOOTER}));
    }

    //...PCDX**********************<CR>
    public static GammaNTPollingLoggerMessage setNote(int aNoteNumber, String aNoteText) {
        // Note number 0 gives '1', so the frame reads ...PCD1 followed by the text.
        byte MSG_ID = (byte) ('1' + aNoteNumber);
        byte[] header = new byte[]{PERIOD, PERIOD, PERIOD, 'P', 'C', 'D', MSG_ID};
        // The length is 7 header bytes plus the text length plus 1 for the carriage return. For
        // example "AB" gives 10 bytes.
        byte[] data = new byte[header.length + aNoteText.length() + 1];
        byte[] valueBytes = new byte[aNoteText.length()];
        for (int idx = 0; idx < valueBytes.length; idx++) {
            // Casting a char to byte keeps only its low 8 bits, so characters above 255 change
            // value.
            valueBytes[idx] = (byte) aNoteText.charAt(idx);
        }
        System.arraycopy(header, 0, data, 0, header.length);
        System.arraycopy(valueBytes, 0, data, header.length, valueBytes.length);
        data[data.length - 1] = FOOTER;
        return new GammaNTPollingLoggerMessage(data);
    }

    //---------- Methods
    public GammaNTPollingLoggerMessage(byte[] aMessage) {
        message = aMessage;
    }

    public int decodeMessage(byte[] aData) throws Exception {
        message = aData;
        // Always reports 0 and keeps the whole buffer as the message.
        return 0;
    }

    public byte[] getDataReceived() {
        return message;
    }

    public byte[] toByteArray() throws Exception {
        return message;
    }

}
