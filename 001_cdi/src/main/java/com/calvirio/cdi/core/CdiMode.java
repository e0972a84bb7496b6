/*
 * CDI run modes identified by lowercase names. getCdiMode returns null when no name matches
 * exactly, including for null input or a different letter case.
 */
package com.calvirio.cdi.core;

/**
 * Full || INCREMENT
 *
 */
public enum CdiMode {
    /**
     * 全量
     */
    FULL("full",0),

    /**
     * 增量
     */
    INCREMENT("increment",1),

    /**
     * 以全量模式跑批的最新一份文件为面单基础为首次增量文件
     */
    FIRSTFULL("firstfull",2);

    private String modeName;

    public String getName() {
        return modeName;
    }

    CdiMode(String modeName,int modeNum) {
        this.modeName = modeName;
    }

    public static CdiMode getCdiMode(String modeName){
        for (CdiMode mode : values()) {
            if (mode.getName().equals(modeName)) {
                return mode;
            }
        }
         return null;
    }
}
