/*
 * Declares the operations on the history table of sent batches: creating the table, inserting a
 * batch as a record, updating it after sending, paged and counted lookups by task name and batch
 * id, and deletion.
 */
package com.calvirio.cdi.service;

import com.calvirio.cdi.core.BatchRecord;

import java.util.List;
import java.util.Map;

public interface StoreService {
    void createHistory();//创建历史表
    int insertHistoryRecord(BatchRecord history);//插入历史记录
    int updateAfterSend(String batchId,String success,String failed,String taskName);//更新历史记录
    List<Map<String,Object>> selectTaskMessage(String taskName,String batchId,int index,int pageSize);//查找历史记录
    int selectNum(String taskName,String batchId);//查找符合条件的记录数
    Map<String,Object> selectByBatchId(String taskName,String batchId);//查找指定历史记录
    int deleteByDay(int day);//删除过期历史记录
    int deleteByBatchId(String taskName,String batchId);
    int deleteTable(String taskName);
}
