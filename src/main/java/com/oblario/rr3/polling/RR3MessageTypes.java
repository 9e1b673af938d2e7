/*
 * The counter's command set: each constant holds the bytes it sends and whether a carriage return
 * follows, and fromSent maps a sent frame back to its constant, which RR3MessageEndCondition uses
 * to pick the expected reply length.
 */
package com.oblario.rr3.polling;

public enum RR3MessageTypes {
    logon(new byte[]{(byte) 0x05}, false),
    get_file_info_setup(new byte[]{'R', 'H', '=', 'F', 'F', 'F', 'C', '0', '0', '0', '1'}),
    get_file_info("DI"),
    download_file("RD"),
    download_file_pro_block_size("RX"),
    download_file_pro_block_size_speed("RH"),
    enquire_system("ST"),
    enquire_general("GS"),
    stop("SO"),
    start("SA"),
    DELETE_FILES_FIXME("??"),
    negativeResponse(new byte[]{0x15}, false),            //  NAK - Negative response/response invalid
    acknowledge(new byte[]{0x06}, false),                 //  ACK - used by Xmodem to indicate that the block has been received correctly
    ;
    private final boolean sendsCarrageReturn;
    private byte[] data;

    public static final byte CARRAGE_RETURN = 0x0D;
    public static final byte EQUALS = 0x3D;

    /**
     * Copies the first length() bytes of the default-charset encoding; for these ASCII commands
     * that is the whole string.
     */
    RR3MessageTypes(String st) {
        this.sendsCarrageReturn = true;
        int l = st.length();
        data = new byte[l];
        System.arraycopy(st.getBytes(),0,data,0,l);
    }

    /**
     * Single-byte types match on the first byte alone; longer ones need every command byte as a
     * prefix plus a final CR, and sent must be at least as long as the command.
     */
    public boolean match(byte[] sent) {
        if (data.length == 1 && sent[0] == data[0]) {
            return true;
        }

        for (int idx = 0; idx < data.length; idx++) {
            if (sent[idx] != data[idx]) {
                return false;
            }
        }

        if (sent[sent.length - 1] == 13) {
            return true;
        }

        return false;
    }

    RR3MessageTypes(byte[] data) {
        this(data, true);
    }

    RR3MessageTypes(byte[] data, boolean sendsCarrageReturn) {
        this.sendsCarrageReturn = sendsCarrageReturn;
        this.data = data;
    }

    public byte[] getPayload() {
        return data;
    }

    public boolean sendsCarrageReturn() {
        return sendsCarrageReturn;
    }

    /**
     * Returns the first match in declaration order, so RH=FFFC0001 followed by CR gives
     * get_file_info_setup, not the later RH type; returns null when nothing matches.
     */
    public static RR3MessageTypes fromSent(byte[] sent) {
        for (RR3MessageTypes t : RR3MessageTypes.values()) {
            if (t.match(sent)) {
                return t;
            }
        }

        return null;
    }
  }
