/*
 * Shared key names for batch JSON and message files, plus the message-file suffix. The two store
 * code keys are visible only within the core package.
 */
package com.calvirio.cdi.core;

public class Constant {

    static final String STORE_CODE = "storeCode";

    static final String CUSTOMER_STORE_CODE = "customerStoreCode";

    public static final String BATCH_NO = "batchNo";

    public static final String CALLBACK_URL = "callbackUrl";

    public static final String BATCH_SIZE = "batchSize";

    public static final String ITEMS = "items";

    public static final String MSG_SUFFIX = ".calvirio_msg";

    public static final String DATA = "data";

    public static final String MSG = "msg";

    public static final String MSG_FILE = "msg_file";

}
