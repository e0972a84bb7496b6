/*
 * Mutable record pairing a store code with a customer store code, plus a destination URL and an
 * int status; Lombok generates its accessors, equals, hashCode and toString.
 */
package com.calvirio.cdi.entity;

import lombok.Data;

/**
 * 业主仓库信息配置
 */
@Data
public class StoreInfo {
    /**
     * 仓库编码
     */
    public String storeCode;
    /**
     * 客户仓库编码
     */
    public String customerStoreCode;
    /**
     * 目的地地址
     */
    public String integrationUrl;
    /**
     * 状态
     */
    private int status;

    public StoreInfo() {
    }
    /**
     * Leaves integrationUrl null and status at zero.
     */
    public StoreInfo(String storeCode, String customerStoreCode) {
        this.storeCode = storeCode;
        this.customerStoreCode = customerStoreCode;
    }
}
