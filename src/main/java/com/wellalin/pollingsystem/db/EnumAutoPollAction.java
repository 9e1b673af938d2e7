/*
 * Lists the automatic poll actions, each with a flag saying whether it leads to polling; only
 * manual is false. Keys are ordinals, so reordering constants changes every stored key.
 */
package com.wellalin.pollingsystem.db;

public enum EnumAutoPollAction {

    ping,
    download,
    reset_modem,
    rtrelay,
    
    manual(false),
    ;
    
    private final boolean shouldPoll;
    
    private EnumAutoPollAction(boolean shouldPoll) {
        this.shouldPoll = shouldPoll;
    }
    private EnumAutoPollAction() {
        this(true);
    }

    public boolean shouldPoll() {
        return this.shouldPoll;
    }
    
    public int getKey() {
        return ordinal();
    }
    
    public String getId() {
        return name();
    }

        public static EnumAutoPollAction fromKey(int key) {
        try {
            // Any out-of-range key, such as -1 or 5, falls back to download.
            return values()[key];
        } catch (Exception e) {
            return download;
        }
    }

    public static EnumAutoPollAction fromString(String id) throws Exception {
        try {
            // Unlike fromKey, an unknown or null name raises a checked Exception that names the
            // id.
            return EnumAutoPollAction.valueOf(id);
        } catch (Exception e) {
            throw new Exception("Key not found " + id);
        }
    }
 }
