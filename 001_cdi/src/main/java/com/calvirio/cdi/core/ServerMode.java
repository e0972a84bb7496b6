/*
 * Pairs each server kind with a name and a numeric code read through getNum. getServerMode matches
 * names exactly and case-sensitively, so TOO_MANY_REQUEST is found only as "tooManyRequest";
 * unknown or null names return null.
 */
package com.calvirio.cdi.core;

public enum ServerMode {
    SHOPWEB("SHOPWEB", 0),
    PRISMART("PRISMART", 1001),
    TOO_MANY_REQUEST("tooManyRequest", 1407),
    PRISMART220RC6("PRISMART220RC6", 1001);

    private String modeName;
    private int modeNum;


    ServerMode(String modeName, int modeNum) {
        this.modeName = modeName;
        this.modeNum = modeNum;
    }

    public static ServerMode getServerMode(String modeName) {

        for (ServerMode mode : ServerMode.values()) {
            if (mode.getName().equals(modeName)) {
                return mode;
            }
        }
        return null;
    }

    public String getName() {
        return modeName;
    }

    public int getNum() {
        return modeNum;
    }
}
