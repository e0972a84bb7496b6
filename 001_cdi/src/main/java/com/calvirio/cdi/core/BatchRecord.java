package com.calvirio.cdi.core;

import lombok.Data;

/**
 * One batch for one server URL, as kept in the batch table until it is sent.
 */
@Data
public class BatchRecord {
    private String batchId;
    private String data;
    private String serverUrl;
    private String storeCode;
    private String customerStoreCode;
    private String taskName;
    /**
     * Number of items in the batch, kept as text.
     */
    private String amount;
}
