package com.calvirio.cdi.service;

import com.calvirio.cdi.core.BatchRecord;
import com.calvirio.cdi.entity.StoreInfo;

import java.util.List;
import java.util.Map;

/**
 * CDI 数据库操作服务
 */
public interface CdiService {

    /**
     * 写入数据到数据库
     */
    void insertBatch(BatchRecord batchRecord);

    /**
     * 返回数据库中全部门店信息
     * @return 全部门店信息
     */
    List<StoreInfo> getStoreList();

    /**
     * 向数据库写入门店
     * @param storeCode 门店代码
     * @param status 门店状态
     */
    void insertStore(String storeCode,int status);

    /**
     * 按照门店代码查询最老未发送批次
     * @param storeCode 门店代码
     * @return 批次
     */
    List<BatchRecord> getOldestUnsendBatchByStore(String storeCode);

    /**
     * 查找数据库中最老的数据
     * @return 数据库中最老的数据
     */
    List<BatchRecord> getOldestUnsendBatch();

    /**
     * 查找数据库中记录的数量
     * @return 数据库中记录的数量
     */
    int getCountOfRecord();

    /**
     * 查找对应门店代码的值
     * @param storeCode 门店代码
     * @return 门店信息实体
     */
    StoreInfo getStoreByCode(String storeCode);

    /**
     * Only the batch id of the given record is used to find the row; the return value is the count
     * reported by the mapper.
     */
    int deleteBatchRecord(BatchRecord batch);

    /**
     * Returns raw rows keyed by column name, unlike getStoreList, which converts them to
     * StoreInfo.
     */
    List<Map<String, Object>> getStoreCodeList();

    void createTable();
}
