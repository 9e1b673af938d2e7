/*
 * Holds per-firmware sizes of the directory (F00) reply: header length, length of each file record
 * and station ID length. PhoenixMessageEndCondition uses the header and record lengths to work out
 * how long a complete directory reply is. v3 and v4 carry identical values.
 */
package com.oblario.polling;

public enum EnumPhoenixFirmwareVersion {

    v2(0x0a,0x26,0x0a), // 10,38,10
    v3(0x1f,0x2d,0x0f), // 31,45,15
    v4(0x1f,0x2d,0x0f), // 31,45,15
    v5(0x25,0x2f,0x0f); // 37,47,15

    public static EnumPhoenixFirmwareVersion fromMV(int majorV) {
        if (majorV == 2) {
            return v2;
        } else if (majorV == 3) {
            return v3;
        } else if (majorV == 4) {
            return v4;
        } else if (majorV == 5) {
            return v5;
        }
        // Any major version other than 2 to 5 gives null, so callers must check before using the
        // result.
        return null;
    }

    private final int F00ResponseHeaderLen;

    EnumPhoenixFirmwareVersion(int f00ResponseHeaderLen, int f00FileRecLen, int f00StationIDLen) {
        F00ResponseHeaderLen = f00ResponseHeaderLen;
        F00FileRecLen = f00FileRecLen;
        F00StationIDLen = f00StationIDLen;
    }

    private final int F00FileRecLen;

    private final int F00StationIDLen;

    public int getF00ResponseHeaderLen() {
        return F00ResponseHeaderLen;
    }

    public int getF00FileRecLen() {
        return F00FileRecLen;
    }

    public int getF00StationIDLen() {
        return F00StationIDLen;
    }
}
