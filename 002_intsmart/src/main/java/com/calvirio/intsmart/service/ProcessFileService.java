package com.calvirio.intsmart.service;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Reads a customer's delimited text file, hands its rows to CDI and puts the file aside.
 */
public interface ProcessFileService {

    /**
     * The rows of the file, each keyed by the customer field names.
     */
    List<Map<String, Object>> readFile(File file, String taskName) throws Exception;

    /**
     * Hands the rows of one store to CDI; each row is given the store codes.
     */
    void sendData(List<Map<String, Object>> rows, String taskName, String storeCode, String customerStoreCode);

    /**
     * Moves the file into bak/&lt;taskName&gt;.
     */
    void backupFile(File file, String taskName) throws Exception;
}
