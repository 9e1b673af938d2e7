/*
 * Two protocol command strings as enum constants; getBytes encodes each constant's overridden
 * text, not its name, in the platform default charset.
 */
package com.oblario.rr3;

public enum RR3MsgEnum {
    DIR {
        @Override
        public String toString() { return "DI"; }
    }
,
    RD {
        @Override
        public String toString() { return "RD=0001"; }
    }
;

    public byte[] getBytes() {
        String c = toString();
        if (c == null) return new byte[0];
        return c.getBytes();
    }

}
