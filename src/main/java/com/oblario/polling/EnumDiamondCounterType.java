/*
 * Lists three counter model codes, each with a display name that getCounterType returns.
 */
package com.oblario.polling;

public enum EnumDiamondCounterType {

    PHO ("Phoenix Traffic Counter"),
    UNI ("Unicorn Traffic Counter"),
    PEG ("Pegaus Traffic Counter");

    private final String name;

    EnumDiamondCounterType(String name) {
        this.name = name;
    }

    public String getCounterType() {
        return name;
    }
}
