/*
 * Turns a client task's local files into CDI sends per store. Subclasses implement process to
 * collect the files, and the four processFile variants differ in how a file's rows are matched to
 * stores: by a column in each row, by the folder, by the file name, or to all of them. The first
 * three map the customer store code through the task's transform map. All four send through
 * ProcessFileService and move the file to backup only after the sends return. On an exception they
 * log it and leave the file where it was.
 */
package com.calvirio.intsmart.handler;

import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.intsmart.service.ProcessFileService;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A client task's pull. The processFile methods hand one local file to CDI, its rows' store
 * found by the task's fileGetType, then put the file aside.
 */
public abstract class IntegrationHandler {

    private static final Logger log = LogManager.getLogger(IntegrationHandler.class);

    public abstract List<File> process();

    public abstract List<File> process(String storeCode);

    /**
     * FromFile: each row's store is its column mapped to the calvirio storeCode, translated as
     * ClientDatabaseHandlerImpl.formatItem does; rows of stores not configured are left out.
     */
    protected void processFile(ProcessFileService processFileService, File file, GenericCdiServerContext serverContext, String taskName) {
        try {
            // The store column is the customer side of the task's "storeCode" field mapping; a
            // task without that mapping throws here, and the catch logs it before anything is
            // sent.
            String storeColumn = serverContext.getTaskServerFieldsNameMap().get(taskName).get("storeCode").getCustomer();
            // LinkedHashMap keeps the stores in first-seen order, so the sends follow the order of
            // the file.
            Map<String, List<Map<String, Object>>> storeRows = new LinkedHashMap<>();
            for (Map<String, Object> row : processFileService.readFile(file, taskName)) {
                Object customerStore = row.get(storeColumn);
                // A row with no store value or an unconfigured code is dropped with a warning. For
                // example, rows for S1, S9, S1 with only S1 configured form one group of two rows.
                String storeCode = customerStore == null ? null : toCalvirioStoreCode(serverContext, taskName, customerStore.toString());
                if (storeCode == null) {
                    log.warn("[Task {}] storeCode {} not config in integration, file {}", taskName, customerStore, file.getName());
                } else {
                    storeRows.computeIfAbsent(storeCode, code -> new ArrayList<>()).add(row);
                }
            }
            // Sending starts only after every row is grouped. If one store's send throws, the
            // later stores and the backup are skipped and the file stays, although the earlier
            // stores have already been sent.
            storeRows.forEach((storeCode, rows) -> processFileService.sendData(rows, taskName, storeCode,
                    serverContext.getTaskServerStoreCodeMap().get(taskName).get(storeCode).getCustomerCode()));
            processFileService.backupFile(file, taskName);
        } catch (Exception e) {
            log.error("[Task {}] process file {} failed, error msg : {}", taskName, file.getName(), e.getMessage(), e);
        }
    }

    /**
     * ByDir: every row goes to the store whose folder holds the file.
     */
    protected void processFileByDir(ProcessFileService processFileService, File file, GenericCdiServerContext serverContext, String storeCode, String taskName) {
        // The folder's name is taken as the customer store code and goes through the same
        // transform.
        sendToStore(processFileService, file, serverContext, storeCode, taskName);
    }

    /**
     * ByFileName: the store code is the file name less filePrefix and its extension.
     */
    protected void processFileByFileName(ProcessFileService processFileService, File file, GenericCdiServerContext serverContext, String taskName) {
        // A null filePrefix counts as empty, so nothing is cut.
        String prefix = StringUtils.defaultString(serverContext.getTaskMap().get(taskName).getDatasource().getFilePrefix());
        // Only the prefix's length is cut, not matched. For example, prefix "st_" and "st_S1.csv"
        // give "S1.csv".
        String name = file.getName().substring(prefix.length());
        // Only the last extension goes, so "S1.csv" becomes "S1" and "S1.tar.csv" becomes
        // "S1.tar".
        sendToStore(processFileService, file, serverContext, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name, taskName);
    }

    /**
     * ToAllStores: every row goes to every configured store.
     */
    protected void processFileToAllStores(ProcessFileService processFileService, File file, GenericCdiServerContext serverContext, String taskName) {
        try {
            // The file is read once, and the same row maps go to every store;
            // ProcessFileServiceImpl.sendData writes each store's codes into those maps,
            // overwriting the previous store's.
            List<Map<String, Object>> rows = processFileService.readFile(file, taskName);
            // The keys are used as store codes directly, without the transform map.
            for (Map.Entry<String, CdiProperties.Store> store : serverContext.getTaskServerStoreCodeMap().get(taskName).entrySet()) {
                processFileService.sendData(rows, taskName, store.getKey(), store.getValue().getCustomerCode());
            }
            processFileService.backupFile(file, taskName);
        } catch (Exception e) {
            log.error("[Task {}] process file {} failed, error msg : {}", taskName, file.getName(), e.getMessage(), e);
        }
    }

    private void sendToStore(ProcessFileService processFileService, File file, GenericCdiServerContext serverContext, String customerStore, String taskName) {
        try {
            // An unconfigured code returns before the file is read, so it stays unread in place.
            String storeCode = toCalvirioStoreCode(serverContext, taskName, customerStore);
            if (storeCode == null) {
                log.warn("[Task {}] storeCode {} not config in integration, file {} left", taskName, customerStore, file.getName());
                return;
            }
            processFileService.sendData(processFileService.readFile(file, taskName), taskName, storeCode,
                    serverContext.getTaskServerStoreCodeMap().get(taskName).get(storeCode).getCustomerCode());
            processFileService.backupFile(file, taskName);
        } catch (Exception e) {
            log.error("[Task {}] process file {} failed, error msg : {}", taskName, file.getName(), e.getMessage(), e);
        }
    }

    /**
     * The calvirio store code of a configured customer store code, or null.
     */
    private static String toCalvirioStoreCode(GenericCdiServerContext serverContext, String taskName, String storeCode) {
        // A code mapped to a blank value is the same on both sides, so {"S1": ""} gives S1 and
        // {"A": "S1"} gives S1 for A.
        Map<String, String> transform = serverContext.getTaskServerTransformStoreCodeMap().get(taskName);
        if (!transform.containsKey(storeCode)) {
            return null;
        }
        return StringUtils.isNotBlank(transform.get(storeCode)) ? transform.get(storeCode) : storeCode;
    }
}
