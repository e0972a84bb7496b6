/*
 * Reload kinds, each carrying a string type equal to its constant name, returned by getType.
 */
package com.calvirio.cdi.common;

public enum ReloadTypeEnum {
    /**
     * SYSTEM
     */
    SYSTEM("SYSTEM"),

    /**
     * DELETE
     */
    DELETE("DELETE"),

    /**
     * ADD_UPDATE
     */
    ADD_UPDATE("ADD_UPDATE");

    private final String type;

    private ReloadTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
