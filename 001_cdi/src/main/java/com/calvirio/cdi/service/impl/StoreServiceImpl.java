/*
 * Implements the history-table operations of StoreService by forwarding each call to StoresMapper
 * and returning its result as is. The one exception is selectByBatchId, which tags the row it
 * finds with the task name it was asked for.
 */
package com.calvirio.cdi.service.impl;

import com.calvirio.cdi.core.BatchRecord;
import com.calvirio.cdi.dao.StoresMapper;
import com.calvirio.cdi.service.StoreService;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 门店历史数据操作实现类
 */
@Service
public class StoreServiceImpl implements StoreService {

    private static final Logger log = LogManager.getLogger(StoreServiceImpl.class);
    private final StoresMapper dao;

    @Autowired
    public StoreServiceImpl(StoresMapper dao) {
        this.dao = dao;
    }

    @Override
    public void createHistory() {
        dao.createHistory();
    }

    @Override
    public int insertHistoryRecord(BatchRecord history) {
        // A history record is written from six BatchRecord fields, with amount third after batch
        // id and task name. The int the mapper returns is passed straight back.
        return dao.insertHistoryRecord(history.getBatchId(),
                history.getTaskName(),
                history.getAmount(),
                history.getData(),
                history.getStoreCode(),
                history.getCustomerStoreCode());
    }

    @Override
    public int updateAfterSend(String batchId, String success, String failed, String taskName) {
        return dao.updateAfterSend(batchId,success,failed,taskName);
    }

    @Override
    public List<Map<String, Object>> selectTaskMessage(String taskName,String batchId,int index,int pageSize) {
        // index and pageSize go through without checks, so any paging bounds or handling of a zero
        // page size come from the mapper query.
        return dao.selectTaskMessage(taskName, batchId, index, pageSize);
    }

    @Override
    public int selectNum(String taskName,String batchId) {
        return dao.selectNum(taskName, batchId);
    }

    @Override
    public Map<String, Object> selectByBatchId(String taskName,String batchId) {
        // The mapper's map is changed in place to add taskName; no matching record gives null.
        Map<String,Object> map = dao.selectByBatchId(taskName,batchId);
        if (map != null) {
            // The added key is "taskName", and it replaces any entry the mapper put under that
            // same key.
            map.put("taskName",taskName);
        }
        return map;
    }

    @Override
    public int deleteByDay(int day) {
        // day is passed through as is, so which records count as expired is decided by the mapper.
        return dao.deleteByDay(day);
    }

    @Override
    public int deleteByBatchId(String taskName,String batchId) {
        return dao.deleteByBatchId(taskName,batchId);
    }

    @Override
    public int deleteTable(String taskName) {
        return dao.deleteTable(taskName);
    }
}
