/*
 * Implements CdiService by handing each call to CdiMapper and turning the mapper's row maps, keyed
 * by column names such as "batch_id", into StoreInfo or BatchRecord objects. Writes pass
 * BatchRecord fields to the mapper as separate arguments. The list queries build a new LinkedList
 * on each call, so the injected mapper is the only state shared between calls.
 */
package com.calvirio.cdi.service.impl;

import com.calvirio.cdi.core.BatchRecord;
import com.calvirio.cdi.dao.CdiMapper;
import com.calvirio.cdi.entity.StoreInfo;
import com.calvirio.cdi.service.CdiService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CdiServiceImpl implements CdiService {
    private final CdiMapper dao;

    @Autowired
    public CdiServiceImpl(CdiMapper dao) {
        this.dao = dao;
    }


    @Override
    public void insertBatch(BatchRecord batchRecord) {
        // Fields are passed by position: batch id, data, task name, server url, store code, then
        // customer store code.
        dao.insertBatch(batchRecord.getBatchId(),batchRecord.getData(),batchRecord.getTaskName(),batchRecord.getServerUrl(),
                batchRecord.getStoreCode(),batchRecord.getCustomerStoreCode());
    }

    @Override
    public List<StoreInfo> getStoreList() {
        List<StoreInfo> result = new LinkedList<>();
        List<Map<String,Object>> list = dao.queryStoreList();
        // No rows gives null rather than an empty list, so callers must check for null.
        // getOldestUnsendBatchByStore returns an empty list in the same case instead.
        if(list==null||list.size()==0)
            return null;
        else {
            list.forEach(r->{
                StoreInfo storeSign = new StoreInfo();
                storeSign.setStoreCode(r.get("store_code").toString());
                // Status is parsed from the column's text form, so a value whose text is "1"
                // becomes 1 whatever numeric type comes back. A null column throws
                // NullPointerException at toString.
                storeSign.setStatus(Integer.valueOf(r.get("status").toString()));
                result.add(storeSign);
            });
        }
        return result;
    }

    @Override
    public void insertStore(String storeCode, int status) {
        dao.insertStore(storeCode,status);
    }

    @Override
    public List<BatchRecord> getOldestUnsendBatchByStore(String storeCode) {
        List<BatchRecord> result = new LinkedList<>();
        List<Map<String,Object>> list = dao.queryOldestUnsendBatchByStore(storeCode);
        if(list==null||list.size()==0){
            return result;
        }
        else {
            // Each row maps to one BatchRecord with all six fields set, including task name and
            // customer store code.
            list.forEach(r -> {
                BatchRecord record = new BatchRecord();
                record.setBatchId(r.get("batch_id").toString());
                record.setData(r.get("data").toString());
                record.setServerUrl(r.get("server_url").toString());
                record.setStoreCode(r.get("store_code").toString());
                record.setCustomerStoreCode(r.get("customer_store_code").toString());
                record.setTaskName(r.get("task_name").toString());
                result.add(record);
            });
        }
        return result;
    }

    @Override
    public List<BatchRecord> getOldestUnsendBatch() {
        List<BatchRecord> result = new LinkedList<>();
        List<Map<String,Object>> list = dao.queryOldestUnsendBatch();
        if(list==null||list.size()==0)
            return result;
        else {
            // Only batch id, data, server url and store code are copied here, so task name and
            // customer store code stay unset on these records, unlike the per-store query.
            list.forEach(r->{
                BatchRecord record = new BatchRecord();
                record.setBatchId(r.get("batch_id").toString());
                record.setData(r.get("data").toString());
                record.setServerUrl(r.get("server_url").toString());
                record.setStoreCode(r.get("store_code").toString());
                result.add(record);
            });
        }
        return result;
    }

    @Override
    public int getCountOfRecord() {
        return dao.queryCountOfRecord();
    }

    @Override
    public StoreInfo getStoreByCode(String storeCode) {
        // When several rows match the code, only the first is used. When none match, the method
        // returns null.
        List<Map<String,Object>> list = dao.queryStoreByCode(storeCode);
        if(list==null||list.size()==0)
            return null;
        StoreInfo store = new StoreInfo();
        store.setStoreCode(list.get(0).get("store_code").toString());
        store.setStatus(Integer.valueOf(list.get(0).get("status").toString()));
        return store;
    }

    @Override
    public int deleteBatchRecord(BatchRecord batch) {
        // Only the batch id of the record reaches the mapper, and the mapper's int result is
        // returned unchanged.
        return dao.deleteBatchRecord(batch.getBatchId());
    }

    @Override
    public List<Map<String, Object>> getStoreCodeList() {
        return dao.queryStoreCode();
    }

    @Override
    public void createTable() {
        dao.createTable();
    }
}
