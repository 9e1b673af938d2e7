/*
 * Lists logger status codes with explicit numeric keys that do not depend on declaration order,
 * each flagged as a failure or not (keys 1, 3 and 5 are failures).
 */
package com.wellalin.pollingsystem.db;

public enum EnumLoggerStatus {

    NO_STATUS(0, false),
    PING_FAIL(1, true),
    PING_SUCCESS(2, false),
    DOWNLOAD_FAIL(3, true),
    DOWNLOAD_SUCCESS(4, false),
    MODEM_RESET_FAILED(5, true),
    MODEM_RESET_SUCCESS(6, false)
    ;

    private int key;
    private boolean lastMessageFailure;

    private EnumLoggerStatus(int key, boolean lastMessageFailure) {
        this.key = key;
        this.lastMessageFailure = lastMessageFailure;
    }

    public int getKey() {
        return this.key;
    }

    public boolean wasLastMessageFailure() {
        return this.lastMessageFailure;
    }

    public static EnumLoggerStatus fromKey(int key) {
        for (EnumLoggerStatus status : EnumLoggerStatus.values()) {
            if (status.getKey() == key) {
                return status;
            }
        }

        // Any key with no matching constant maps to NO_STATUS rather than null.
        return NO_STATUS;
    }
}
