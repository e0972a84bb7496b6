/*
 * Ways to obtain the physical store code for a file, each constant carrying a fixed integer type
 * from 1 to 4.
 */
package com.calvirio.cdi.common;

/**
 * 获取物理门店类型
 */
public enum GetStoreCodeTypeEnum {
    /**
     * 从文件获得
     */
    FromFile(1),

    /**
     * 根据文件目录获得
     */
    ByDir(2),

    /**
     * 根据文件名获得
     */
    ByFileName(3),

    /**
     * 所有物理门店
     */
    ToAllStores(4);

    private final int type;

    public int getType() {
        return type;
    }

    private GetStoreCodeTypeEnum(int type) {
        this.type = type;
    }
}
