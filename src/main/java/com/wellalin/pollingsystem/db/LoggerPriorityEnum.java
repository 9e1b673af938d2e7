package com.wellalin.pollingsystem.db;

/**
 * Lists logger priorities keyed by an ID from -1 to 5. fromID returns null for any other ID, so
 * callers must handle a missing match.
 */
public enum LoggerPriorityEnum {
    normal(-1),
    UNKNOWN_0(0),
    now(1),
    UNKNOWN_2(2),
    UNKNOWN_3(3),
    UNKNOWN_4(4),
    UNKNOWN_5(5);

    public final int ID;

    private LoggerPriorityEnum(int id) {
        this.ID = id;
    }

    public static LoggerPriorityEnum fromID(int ID) {
        for (LoggerPriorityEnum result : values()) {
            if (result.ID == ID) {
                return result;
            }
        }
        return null;
    }

}
