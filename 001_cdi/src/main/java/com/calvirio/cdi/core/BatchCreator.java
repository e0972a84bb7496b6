/*
 * Collects the records of one uploaded file into batches and persists each batch once per target
 * server URL. add renames a record's fields through the task's field map and buffers it, writing a
 * batch as soon as max records are held. flush writes any remainder and guarantees at least one
 * batch, empty if necessary. Each batch is serialized to JSON with store codes, size, batch number
 * and callback URL. It is then stored through CdiService.insertBatch and recorded in history
 * through StoreService.
 */
package com.calvirio.cdi.core;

import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.cdi.service.CdiService;
import com.calvirio.cdi.service.StoreService;
import com.calvirio.cdi.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BatchCreator {
    /**
     * A shared zero-size list, used only by flush to write an empty batch.
     */
    private static final List<Map<String, Object>> EMPTY_LIST = new ArrayList<>(0);
    private List<Map<String, Object>> cache;
    /**
     * The batch size threshold. Zero or a negative value disables size-triggered writes, so every
     * record goes out in the single batch written by flush.
     */
    private int max;
    private Map<String, Map<String, CdiProperties.Field>> taskFieldsNamesMap;
    private UploadedFile uploadedFile;
    /**
     * Counts batches written; a batch counts once however many URLs it goes to.
     */
    private int batchNum;
    private int itemsNum;
    private Map<String, Map<String, CdiProperties.Store>> taskServerStoreCodeMap;
    Map<String, Map<String, String>> taskServerUrlMap;
    private CdiService cdiService;
    private StoreService storeService;

    public BatchCreator(UploadedFile uploadedFile, CdiService cdiService,
                        int max,
                        Map<String, Map<String, CdiProperties.Field>> taskFieldsNamesMap,
                        Map<String, Map<String, CdiProperties.Store>> taskServerStoreCodeMap,
                        Map<String, Map<String, String>> taskServerUrlMap,
                        StoreService storeService) {

        this.cdiService = cdiService;
        this.storeService = storeService;
        this.max = max;
        this.cache = new LinkedList<>();
        this.taskFieldsNamesMap = taskFieldsNamesMap;
        this.uploadedFile = uploadedFile;
        this.taskServerStoreCodeMap = taskServerStoreCodeMap;
        this.taskServerUrlMap = taskServerUrlMap;
        batchNum = 0;
        itemsNum = 0;
    }

    public void add(Map<String, Object> item) {
        cache.add(convertFieldsNames(item));
        itemsNum++;
        // Example: with max 3, a batch is written on the third and sixth add. After 7 adds, flush
        // writes the seventh record as a third batch.
        if (max > 0 && cache.size() >= max) {
            insertBatchRecord(cache);
            cache.clear();
        }
    }

    /**
     * 将所有剩下的缓存数据刷新到数据库
     *
     */
    public void flush() {
        if (cache.size() > 0) {
            insertBatchRecord(cache);
            cache.clear();
        }
        // A file with no records still produces one batch of size 0, so every target gets a record
        // for each processed file.
        if (batchNum == 0) {
            insertBatchRecord(EMPTY_LIST);
        }
    }

    /**
     * 将新增的缓存数据写入到数据库
     *
     * @param items -
     */
    private void insertBatchRecord(List<Map<String, Object>> items) {
        String fileName = uploadedFile.getFileName();
        // The id is the file name, a dash and a 16-digit zero-padded hex value; for example, a.txt
        // with createId returning 255 gives a.txt-00000000000000ff.
        String batchId = String.format("%s-%016x", fileName, Utils.createId());
        Map<String, Object> batch = new HashMap<>();
        batch.put(Constant.STORE_CODE, uploadedFile.getStoreCode());
        batch.put(Constant.CUSTOMER_STORE_CODE, uploadedFile.getCustomerStoreCode());
        batch.put(Constant.BATCH_SIZE, items.size());
        batch.put(Constant.BATCH_NO, batchId);
        batch.put(Constant.ITEMS, items);
        // Store-specific integration URLs are used when the task's store map holds this store code
        // with a non-empty URL array, and their callback URL is empty. Otherwise the task's server
        // URL map supplies URL-to-callback pairs. The task name must be present in the maps, or
        // the lookup throws NullPointerException.
        if(taskServerStoreCodeMap.get(uploadedFile.getTaskName()).containsKey(uploadedFile.getStoreCode()) && taskServerStoreCodeMap.get(uploadedFile.getTaskName()).get(uploadedFile.getStoreCode()).getIntegrationUrl().length > 0 ){
            int i = 0;
            for (String url : taskServerStoreCodeMap.get(uploadedFile.getTaskName()).get(uploadedFile.getStoreCode()).getIntegrationUrl()) {
                createRecord(batch, batchId, i, url, "");
                i++;
            }
        }else{
            int i = 0;
            for(Map.Entry<String, String> url : taskServerUrlMap.get(uploadedFile.getTaskName()).entrySet()){
                createRecord(batch, batchId, i, url.getKey(), url.getValue());
                i++;
            }
        }

        batchNum++;
    }

    /**
     *  创建批次记录
     * @param batch
     * @param batchId
     * @param i
     * @param url
     * @param callbackUrl
     */
    private void createRecord(Map<String, Object> batch, String batchId, int i, String url, String callbackUrl) {
        try {
            // The same batch map is reused for every URL, so the callback URL is overwritten
            // before each serialization and each JSON holds only its own target's callback.
            batch.put(Constant.CALLBACK_URL, callbackUrl);
            String json = Utils.toJsonString(batch);
            BatchRecord record;

            // 写批次记录

            record = new BatchRecord();
            // The index is appended directly, keeping the records for each URL distinct; for
            // example, batch id X with two URLs gives X0 and X1, and store code S gives S-0 and
            // S-1.
            record.setBatchId(batchId + i);
            record.setData(json);
            // URLs containing the checked literal are stored as given. Others get the customer
            // store code and the store code appended as path segments, for example base/C1/S1.
            if(url.contains("shopweb")){
                record.setServerUrl(url);
            }else{
                record.setServerUrl(url + "/" + uploadedFile.getCustomerStoreCode() + "/" + uploadedFile.getStoreCode());
            }

            record.setStoreCode(uploadedFile.getStoreCode() + "-" + i);
            record.setCustomerStoreCode(uploadedFile.getCustomerStoreCode());
            record.setTaskName(uploadedFile.getTaskName());
            cdiService.insertBatch(record);
            // The amount is set only after insertBatch has run, so it is filled in for the history
            // insert.
            record.setAmount(batch.get(Constant.BATCH_SIZE).toString());
            storeService.insertHistoryRecord(record);
        } catch (Exception e) {
            // Any exception from serialization or from either insert is rethrown unchecked under
            // this message, ending the add or flush that triggered the write.
            throw new RuntimeException("serialize batch data to JSON failed.", e);
        }
    }

    /**
     * 转换字段名
     *
     * @param src
     * @return
     */
    private Map<String, Object> convertFieldsNames(Map<String, Object> src) {
        Map<String, Object> dst = new LinkedHashMap<>();
        // Output keys follow the task's field map. Each key takes the source value stored under
        // that field's customer name, so a missing source field becomes a null entry. The store
        // code fields are copied through unchanged.
        taskFieldsNamesMap.get(uploadedFile.getTaskName()).forEach((key, value) -> dst.put(key, src.get(value.getCustomer())));
        dst.put(Constant.STORE_CODE, src.get(Constant.STORE_CODE));
        dst.put(Constant.CUSTOMER_STORE_CODE, src.get(Constant.CUSTOMER_STORE_CODE));
        return dst;
    }

    public int getBatchNum() {
        return batchNum;
    }

    public int getItemsNum() {
        return itemsNum;
    }

}
